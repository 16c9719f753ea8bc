/*
 * Makes a button act as one of a pair of mutually exclusive traction options. Touching it clears
 * the pressed state of traction buttons 0 and 1 held by MainActivity.buttons, then marks this one
 * as pressed. The highlight is dropped on release, on cancel, or when the finger leaves the view's
 * bounds as captured at touch-down. Release also calls performClick.
 */
package com.alnenix.hpchydraulics.buttons;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.alnenix.hpchydraulics.activity.MainActivity;

public class OptionTractionButton extends HPCButton {
    private final String TAG = OptionTractionButton.class.getSimpleName();
    private Rect Button_rect;
    public View.OnTouchListener OptionTractionButtonListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Snapshot of the view's layout bounds in parent coordinates, taken at
                        // touch-down; MOVE events compare against it.
                        Button_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        MainActivity.buttons.get_option_traction_button(0).button_pressed = false;
                        MainActivity.buttons.get_option_traction_button(1).button_pressed = false;
                        MainActivity.buttons.get_option_traction_button(0).button.setPressed(false);
                        MainActivity.buttons.get_option_traction_button(1).button.setPressed(false);
                        button_pressed = true;
                        button.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // getX and getY are relative to the view, so adding getLeft and getTop
                        // moves the point into Button_rect's parent coordinates. Example: with
                        // left 100 and x 250, the point 350 lies outside a rect whose right edge
                        // is 300, so the press is cleared.
                        if (!Button_rect.contains(v.getLeft() + ((int) event.getX()), v.getTop() + ((int) event.getY()))) {
                            button_pressed = false;
                            button.setPressed(false);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        v.performClick();
                        button_pressed = false;
                        button.setPressed(false);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        button_pressed = false;
                        button.setPressed(false);
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                String line = Thread.currentThread().getStackTrace()[2].getLineNumber() + "";
                Log.e(TAG, "Line: " + line + "    info: " + ex.getMessage());
            }
            // Returning false leaves the event unconsumed, so the Button's own touch handling
            // still runs.
            return false;
        }
    };

    @Override
    public void set_Button(Button button) {
        super.set_Button(button);
        button.setOnTouchListener(OptionTractionButtonListener);
    }
}
