package com.alnenix.hpchydraulics.activity;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import com.alnenix.hpchydraulics.functions.Functions;

/**
 * Tells "never ask again" apart from a first request: both show no rationale, but only after a
 * recorded denial does a missing rationale mean the system will not ask any more.
 */
public class PermissionUtils {

    public static boolean neverAskAgainSelected(Activity activity, String permission) {
        boolean denied = Boolean.parseBoolean(Functions.readSharedSetting(activity, permission, "false"));
        return denied && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void setShouldShowStatus(Context context, String permission) {
        Functions.saveSharedSetting(context, permission, "true");
    }
}
