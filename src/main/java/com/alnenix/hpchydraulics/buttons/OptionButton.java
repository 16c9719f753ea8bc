/*
 * Holds an option Button with its press flag, resource ID and registration number; the context is
 * private and is set only together with the view.
 */
package com.alnenix.hpchydraulics.buttons;

import android.content.Context;
import android.widget.Button;

public class OptionButton {
    private final String TAG = OptionButton.class.getSimpleName();

    public Boolean button_pressed;
    public int buttonID;
    private Context context;
    public int buttonNumber;
    protected Button button;

    public void set_Button(Button button, Context context) {
        this.context = context;
        this.button = button;
    }

    public Button get_Button() {
        return this.button;
    }
}
