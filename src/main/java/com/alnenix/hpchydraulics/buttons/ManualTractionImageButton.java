/*
 * Tracks the press state of the two manual traction buttons through touch events. Touching one
 * releases both and then presses it; moving the finger outside its bounds, or cancelling, releases
 * it; lifting the finger clicks and releases it. The listener returns false, so the Button's own
 * touch handling also runs. set_Button attaches the listener when Buttons binds a view.
 */
package com.alnenix.hpchydraulics.buttons;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.alnenix.hpchydraulics.activity.MainActivity;

public class ManualTractionImageButton extends HPCButton {
    private final String TAG = ManualTractionImageButton.class.getSimpleName();
    private Rect Button_rect;

    public View.OnTouchListener ManualTractionButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    try {
                        // The rectangle holds the view's edges in parent coordinates, taken at the
                        // moment of the press.
                        Button_rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        // Both traction buttons are cleared first, so at most one is pressed at a
                        // time; this needs at least two registered traction buttons.
                        MainActivity.buttons.get_manual_traction_button(0).button_pressed = false;
                        MainActivity.buttons.get_manual_traction_button(1).button_pressed = false;
                        MainActivity.buttons.get_manual_traction_button(0).button.setPressed(false);
                        MainActivity.buttons.get_manual_traction_button(1).button.setPressed(false);
                        button_pressed = true;
                        button.setPressed(true);
                    } catch (Exception e) {
                        Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    try {
                        // Event coordinates are relative to the view, so adding left and top
                        // converts them to parent coordinates for comparison with Button_rect.
                        // Example: for a view at left 100, a touch at x 30 gives 130, which is
                        // inside a rectangle spanning 100 to 200.
                        if (!Button_rect.contains((int) event.getX()+ v.getLeft(), (int) event.getY()+ v.getTop())) {
                            button_pressed = false;
                            button.setPressed(false);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    try {
                        button_pressed = false;
                        button.setPressed(false);
                    } catch (Exception e) {
                        Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    try {
                        // performClick runs any click listener synchronously, before
                        // button_pressed is cleared.
                        v.performClick();
                        button_pressed = false;
                        button.setPressed(false);
                    } catch (Exception e) {
                        Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
                    }
                default:
                    return false;
            }
            return false;
        }
    };

    @Override
    public void set_Button(Button button){
        super.set_Button(button);
        button.setOnTouchListener(ManualTractionButtonListener);
    }
}
