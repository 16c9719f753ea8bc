/*
 * Lists the button background drawables in two ways: a plain array of resource IDs, and an enum
 * whose constants each carry the matching ID.
 */
package com.alnenix.hpchydraulics.buttons;

import com.alnenix.hpchydraulics.R;

public class Icons {
    /**
     * The array and the enum hold the same eleven IDs in the same order, so ButtonLayouts[k]
     * equals ButtonLayout.values()[k].getValue(). For example, index 3 is the green border in
     * both. Adding a drawable to one without the other breaks this match.
     */
    public static int[] ButtonLayouts = new int[] {
                                    R.drawable.button_layout_blue_border,
                                    R.drawable.button_layout_blue_pressed,
                                    R.drawable.button_layout_gray_border,
                                    R.drawable.button_layout_green_border,
                                    R.drawable.button_layout_green_pressed,
                                    R.drawable.button_layout_red_border,
                                    R.drawable.button_layout_red_pressed,
                                    R.drawable.button_state_blue,
                                    R.drawable.button_state_green,
                                    R.drawable.button_state_grey,
                                    R.drawable.button_state_red,
    };

    public enum ButtonLayout{
        button_layout_blue_border(R.drawable.button_layout_blue_border),
        button_layout_blue_pressed(R.drawable.button_layout_blue_pressed),
        button_layout_gray_border(R.drawable.button_layout_gray_border),
        button_layout_green_border(R.drawable.button_layout_green_border),
        button_layout_green_pressed(R.drawable.button_layout_green_pressed),
        button_layout_red_border(R.drawable.button_layout_red_border),
        button_layout_red_pressed(R.drawable.button_layout_red_pressed),
        button_state_blue(R.drawable.button_state_blue),
        button_state_green(R.drawable.button_state_green),
        button_state_grey(R.drawable.button_state_grey),
        button_state_red(R.drawable.button_state_red);

        /**
         * The drawable resource ID from R, read when the class loads; getValue returns it to code
         * that needs a drawable ID.
         */
        private int value;

        ButtonLayout(int i) {
            value = i;
        }

        public int getValue() {
            return value;
        }
    }
}
