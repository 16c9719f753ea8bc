/*
 * Keeps one registry list per kind of button and binds Android views to wrapper objects that carry
 * press and blocking state. Each set_ method looks up an existing wrapper by resource ID. It
 * creates and appends a new one only if none matches, then rebinds the view and resets the state,
 * so a repeat call for the same ID, for example after a layout is recreated, reuses the same
 * wrapper and list position. The get_ methods index into these lists by position, so callers
 * depend on the order in which buttons were first registered.
 */
package com.alnenix.hpchydraulics.buttons;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.ImageButton;

import com.alnenix.hpchydraulics.R;

import java.util.ArrayList;

public class Buttons {
    private final String TAG = Buttons.class.getSimpleName();

    /**
     * A list position is the registration order starting at 0, and each wrapper's buttonNumber is
     * that position plus one.
     */
    public ArrayList<HPCImageButton> ManualOrientation_button_list;
    public ArrayList<HPCImageButton> ManualStut_button_list;
    public ArrayList<HPCButton> ManualTraction_button_list;
    public ArrayList<OptionButton> Option_button_list;
    public ArrayList<HPCButton> OptionTraction_button_list;


    public Buttons() {
        ManualOrientation_button_list = new ArrayList<HPCImageButton>();
        ManualStut_button_list = new ArrayList<HPCImageButton>();
        ManualTraction_button_list = new ArrayList<HPCButton>();
        Option_button_list = new ArrayList<OptionButton>();
        OptionTraction_button_list = new ArrayList<HPCButton>();
    }

    public HPCImageButton get_manual_orientation_button(int index) {
        return ManualOrientation_button_list.get(index);
    }

    public int get_manual_orientation_button_size() {
        return ManualOrientation_button_list.size();
    }

    /**
     * Example: the first call with ID X creates a wrapper with buttonNumber 1. A later call with X
     * finds that wrapper, rebinds the view and clears its flags, and buttonNumber stays 1. A call
     * with a new ID appends a wrapper with the next number.
     */
    public HPCImageButton set_manualorientation_button(Context context, ImageButton button, int ID) {
        HPCImageButton button1 = null;
        for (HPCImageButton mButton : ManualOrientation_button_list) {
            if (ID == mButton.buttonID) {
                button1 = mButton;
                break;
            }
        }
        if (button1 == null) {
            button1 = new ManualOrientationImageButton();
            ManualOrientation_button_list.add(button1);
            // The size is read after the add, so numbering starts at 1, not 0.
            button1.buttonNumber = ManualOrientation_button_list.size();
        }
        // The ManualOrientationImageButton override attaches its click listener here, so the new
        // view takes over the click handling.
        button1.set_Image_Button(button);
        button1.button_pressed = false;
        button1.button_pressed_echo = false;
        // Registering again resets under_voltage_block and safety_function too, so any blocking
        // set earlier has to be applied again.
        button1.under_voltage_block = false;
        button1.safety_function = false;
        button1.button_imageID = 0;
        button1.buttonID = ID;
        button1.mContext = context;
        return button1;
    }

    public HPCImageButton get_manual_stut_button(int index) {
        return ManualStut_button_list.get(index);
    }

    public HPCImageButton set_manual_stut_button(Context context, ImageButton button, int ID) {
        HPCImageButton button1 = null;
        for (HPCImageButton mButton : ManualStut_button_list) {
            if (ID == mButton.buttonID) {
                button1 = mButton;
                break;
            }
        }
        if (button1 == null) {
            button1 = new ManualStutImageButton();
            ManualStut_button_list.add(button1);
            button1.buttonNumber = ManualStut_button_list.size();
        }
        button1.set_Image_Button(button);
        button1.button_pressed = false;
        button1.button_pressed_echo = false;
        button1.under_voltage_block = false;
        button1.safety_function = false;
        button1.button_imageID = 0;
        button1.buttonID = ID;
        button1.mContext = context;
        // A new StateListDrawable is built on each call. Its single state needs first, middle and
        // last to hold together, and it shows the manual_stut_button drawable.
        button1.stateListDrawable = new StateListDrawable();
        button1.stateListDrawable.addState(new int[]{android.R.attr.state_first, android.R.attr.state_middle, android.R.attr.state_last},
                context.getResources().getDrawable(R.drawable.manual_stut_button));
        return button1;
    }

    public HPCButton get_manual_traction_button(int index) {
        return ManualTraction_button_list.get(index);
    }

    /**
     * Only the pressed flag and the ID are reset here; ManualTractionImageButton's set_Button
     * attaches its touch listener when the view is bound.
     */
    public HPCButton set_manual_traction_button(Context context, Button button, int ID) {
        HPCButton button1 = null;
        for (HPCButton mButton : ManualTraction_button_list) {
            if (ID == mButton.buttonID) {
                button1 = mButton;
                break;
            }
        }
        if (button1 == null) {
            button1 = new ManualTractionImageButton();
            ManualTraction_button_list.add(button1);
            button1.buttonNumber = ManualTraction_button_list.size();
        }
        button1.set_Button(button);
        button1.button_pressed = false;
        button1.buttonID = ID;
        return button1;
    }

    public OptionButton set_option_button(Context context, Button button, int ID) {
        OptionButton button1 = null;
        for (OptionButton mButton : Option_button_list) {
            if (ID == mButton.buttonID) {
                button1 = mButton;
                break;
            }
        }
        if (button1 == null) {
            button1 = new OptionButtonListener();
            Option_button_list.add(button1);
            button1.buttonNumber = Option_button_list.size();
        }
        // OptionButton stores the context privately, together with the view.
        button1.set_Button(button, context);
        button1.buttonID = ID;
        button1.button_pressed = false;
        return button1;
    }

    public OptionButton get_option_button(int index) {
        return Option_button_list.get(index);
    }

    public int get_option_button_size() {
        return Option_button_list.size();
    }


    public HPCButton get_option_traction_button(int index) {
        return OptionTraction_button_list.get(index);
    }

    public HPCButton set_option_traction_button(Context context, Button button, int ID) {
        HPCButton button1 = null;
        for (HPCButton mButton : OptionTraction_button_list) {
            if (ID == mButton.buttonID) {
                button1 = mButton;
                break;
            }
        }
        if (button1 == null) {
            button1 = new OptionTractionButton();
            OptionTraction_button_list.add(button1);
            button1.buttonNumber = OptionTraction_button_list.size();
        }
        button1.set_Button(button);
        button1.button_pressed = false;
        button1.buttonID = ID;
        // Unlike the manual traction setter, this one also stores the context on the wrapper's
        // public field.
        button1.context = context;
        return button1;

    }

    /**
     * Affects only manual orientation buttons. Passing true sets the flag on every orientation
     * wrapper, and false clears it on all of them.
     */
    public void set_Undervoltage_block(boolean blocked) {
        for (int i = 0; i < ManualOrientation_button_list.size(); i++) {
            if (blocked) ManualOrientation_button_list.get(i).under_voltage_block = true;
            else ManualOrientation_button_list.get(i).under_voltage_block = false;
        }
    }

    /**
     * The index is the zero-based list position, not buttonNumber; an index out of range throws
     * IndexOutOfBoundsException.
     */
    public boolean get_Undervoltage_block(int index) {
        return ManualOrientation_button_list.get(index).under_voltage_block;
    }

    /**
     * Sets the safety flag for one orientation button, chosen by list position;
     * set_manualorientation_button resets it to false.
     */
    public void set_Safety_function(int index) {
        ManualOrientation_button_list.get(index).safety_function = true;
    }

    public void clear_Safety_function(int index) {
        ManualOrientation_button_list.get(index).safety_function = false;
    }
}
