/*
 * Image button for the manual stut control. Its touch listener turns each finger lift into a click
 * and returns false, so the view's normal touch handling still runs.
 */
package com.alnenix.hpchydraulics.buttons;

import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class ManualStutImageButton extends HPCImageButton {
    private final String TAG = ManualStutImageButton.class.getSimpleName();
    private Rect Button_rect;

    public View.OnTouchListener ManualStutButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            // Only ACTION_UP triggers a click; down and move events pass through without being
            // changed.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                try{
                    v.performClick();
                } catch (Exception e) {
                    Log.e(TAG, "Line: " + Thread.currentThread().getStackTrace()[2].getLineNumber() + "    info: " + e.getMessage());
                }
            }
            return false;
        }
    };

    @Override
    public void set_Image_Button(ImageButton button){
        super.set_Image_Button(button);
    }
}
