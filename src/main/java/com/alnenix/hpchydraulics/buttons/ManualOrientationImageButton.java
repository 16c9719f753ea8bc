/*
 * Makes the manual orientation image buttons act as one radio group. A click deselects and
 * unpresses every orientation button, selects the clicked one and releases both traction buttons.
 * It reaches all buttons through the shared Buttons instance held statically by the main activity,
 * so that registry must already hold at least four orientation buttons and two traction buttons
 * before any click.
 */
package com.alnenix.hpchydraulics.buttons;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageButton;

import com.alnenix.hpchydraulics.activity.MainActivity;

public class ManualOrientationImageButton extends HPCImageButton {
    private final String TAG = ManualOrientationImageButton.class.getSimpleName();
    private Rect Button_rect;

    /**
     * Expects four or eight orientation buttons. Indices 0 to 3 are always cleared, and 4 to 7 are
     * cleared when the list holds more than four.
     */
    protected View.OnClickListener ManualOrientationButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Traction button 0 is enabled again only while the hand brake flag is set; traction
            // button 1 is enabled again on every click.
            if (MainActivity.HandBrake_flg) {
                MainActivity.buttons.get_manual_traction_button(0).set_Button_Enabled(true);
            }
            MainActivity.buttons.get_manual_traction_button(1).set_Button_Enabled(true);
            MainActivity.buttons.get_manual_orientation_button(0).get_Image_Button().setSelected(false);
            MainActivity.buttons.get_manual_orientation_button(1).get_Image_Button().setSelected(false);
            MainActivity.buttons.get_manual_orientation_button(2).get_Image_Button().setSelected(false);
            MainActivity.buttons.get_manual_orientation_button(3).get_Image_Button().setSelected(false);
            MainActivity.buttons.get_manual_orientation_button(0).button_pressed = false;
            MainActivity.buttons.get_manual_orientation_button(1).button_pressed = false;
            MainActivity.buttons.get_manual_orientation_button(2).button_pressed = false;
            MainActivity.buttons.get_manual_orientation_button(3).button_pressed = false;
            if (MainActivity.buttons.get_manual_orientation_button_size() > 4) {
                MainActivity.buttons.get_manual_orientation_button(4).get_Image_Button().setSelected(false);
                MainActivity.buttons.get_manual_orientation_button(5).get_Image_Button().setSelected(false);
                MainActivity.buttons.get_manual_orientation_button(6).get_Image_Button().setSelected(false);
                MainActivity.buttons.get_manual_orientation_button(7).get_Image_Button().setSelected(false);
                MainActivity.buttons.get_manual_orientation_button(4).button_pressed = false;
                MainActivity.buttons.get_manual_orientation_button(5).button_pressed = false;
                MainActivity.buttons.get_manual_orientation_button(6).button_pressed = false;
                MainActivity.buttons.get_manual_orientation_button(7).button_pressed = false;
            }
            // This is set after the group reset because the clicked button is also in the list, so
            // it ends up as the only one selected.
            button_pressed = true;
            button.setSelected(true);
            MainActivity.buttons.get_manual_traction_button(0).button_pressed = false;
            MainActivity.buttons.get_manual_traction_button(1).button_pressed = false;
            MainActivity.buttons.get_manual_traction_button(0).get_Button().setPressed(false);
            MainActivity.buttons.get_manual_traction_button(1).get_Button().setPressed(false);

        }
    };
    /**
     * Binding attaches the listener, so when Buttons binds a new view, the click handling moves to
     * that view.
     */
    @Override
    public void set_Image_Button(ImageButton button){
        super.set_Image_Button(button);
        button.setOnClickListener(ManualOrientationButtonListener);
    }
}
