/*
 * Dialog builder with a setMessage(String) overload that shows the message as a horizontally
 * centered, padded TextView set as the dialog's custom view instead of the standard message area.
 */
package com.alnenix.hpchydraulics.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

class AlertBuilder extends AlertDialog.Builder {

    private Context mContext;

    AlertBuilder (Context ctx) {
        super(ctx);

        mContext = ctx;
    }

    /**
     * Chosen over the inherited setMessage(CharSequence) only when the argument's static type is
     * String; the padding values are raw pixels.
     */
    AlertDialog.Builder setMessage(String message) {

        TextView tv = new TextView(mContext);

        tv.setText(message);

        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        tv.setPadding(25, 20, 25, 20);

        return super.setView(tv);
    }
}
