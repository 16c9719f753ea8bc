/*
 * Wraps an Android Button with a press flag, a resource ID and a registration number; subclasses
 * override set_Button to attach listeners when the view is bound.
 */
package com.alnenix.hpchydraulics.buttons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;

public class HPCButton {
    private final String TAG = HPCButton.class.getSimpleName();

    /**
     * Boxed, so it stays null until a set_ method in Buttons assigns false.
     */
    public Boolean button_pressed;
    public int buttonID;
    public Context context;
    public int buttonNumber;
    protected Button button;

    public void set_Button(Button button) {
        this.button = button;
    }

    public Button get_Button() {
        return this.button;
    }

    public void set_Button_Enabled(Boolean enabled) {
        button.setEnabled(enabled);
    }

    public void set_Background(Drawable db) {
        this.button.setBackground(db);
    }

}
