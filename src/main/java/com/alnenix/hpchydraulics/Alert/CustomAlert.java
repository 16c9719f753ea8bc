/*
 * Holds the texts for one warning dialog; every field starts as an empty string.
 */
package com.alnenix.hpchydraulics.Alert;

public class CustomAlert {

    private final String TAG = CustomAlert.class.getSimpleName();
    public String title = "";
    public String message = "";
    public String btn_pos = "";
    public String btn_neg = "";

    public CustomAlert() {
    }

}
