/*
 * Wraps an ImageButton with press, echo, under-voltage and safety flags plus an optional state
 * drawable; subclasses override set_Image_Button to attach listeners.
 */
package com.alnenix.hpchydraulics.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;

public class HPCImageButton {
    private final String TAG = HPCImageButton.class.getSimpleName();

    /**
     * These Boolean flags are boxed and start as null. Buttons sets the first four to false, while
     * habtic_feedback and button_hide stay null until they are assigned.
     */
    public Boolean button_pressed;
    public Boolean button_pressed_echo;
    public Boolean under_voltage_block;
    public Boolean safety_function;
    public Boolean habtic_feedback;
    public int buttonID;
    public Context mContext;
    public int buttonNumber;
    public int button_imageID;
    public Boolean button_hide;
    protected ImageButton button;
    public StateListDrawable stateListDrawable;

    public void set_Image_Button(ImageButton button){
        this.button = button;
    }

    public ImageButton get_Image_Button(){
        return this.button;
    }

    public void set_HabticFeedback(Boolean enabled){
        habtic_feedback = enabled;
    }

    /**
     * A hidden button uses INVISIBLE rather than GONE, so it keeps its space in the layout.
     */
    public void set_Button_Visable(boolean visible){
        if (visible) button.setVisibility(View.VISIBLE);
        else button.setVisibility(View.INVISIBLE);
    }

    public void set_Button_Enabled(Boolean enabled){
        button.setEnabled(enabled);
    }
    public void set_Background(Drawable db){
        this.button.setBackground(db);
    }
}
