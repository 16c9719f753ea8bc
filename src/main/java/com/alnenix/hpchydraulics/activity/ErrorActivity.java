/*
 * Shows the user why a permission is needed and sends them to grant it. showPermissionBottomSheet
 * shows a bottom sheet that cannot be cancelled. For permission code 2, when fine location is not
 * granted on a release below Android 12, its button either makes the runtime request or, through
 * displayNeverAskAgainDialog, explains the need and offers the app's system settings page. The
 * context passed to showPermissionBottomSheet must be an Activity, because it is cast for
 * inflation, the permission check and the request.
 */
package com.alnenix.hpchydraulics.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.alnenix.hpchydraulics.R;

public class ErrorActivity {

    public static final String TAG = "ErrorActivity";
    public static Boolean dialogPresenting;
    /**
     * The chained assignment sets dialogPresenting to false and then gives popupPresenting that
     * same value, so neither starts as null.
     */
    public static Boolean popupPresenting = dialogPresenting = false;

    //  PERMISSION ERROR HANDLING

    public static void showPermissionBottomSheet(final int permission, final Context context) {

        View view = ((Activity) context).getLayoutInflater().inflate(R.layout.permission_bottomsheet, null);
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);

        TextView tv = view.findViewById(R.id.permission_textView);
        Button btn = view.findViewById(R.id.permisstion_button_enable);

        // Only code 2 swaps in the location-disabled text; any other code keeps the layout's
        // default text, and its button just closes the sheet.
        if (permission == 2){
            tv.setText(context.getResources().getText(R.string.error_location_disabled));
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(permission == 2) {
                    // The request path runs only while fine location is missing and the device
                    // runs a release below Android 12 (S); otherwise the click only dismisses.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        if(PermissionUtils.neverAskAgainSelected((Activity)context, Manifest.permission.ACCESS_FINE_LOCATION)) {

                            displayNeverAskAgainDialog(context);

                        }
                        else {

                            // After the runtime request is made, the same click also shows the
                            // explanatory dialog and starts the app details settings screen.
                            ActivityCompat.requestPermissions((Activity)context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MainActivity.REQUEST_ACCESS_FINE_LOCATION_PERMISSION);

                            displayNeverAskAgainDialog(context);

                            final Intent createIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            createIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
                            context.startActivity(createIntent);
                        }
                    }
                }

                mBottomSheetDialog.dismiss();
            }
        });

        // The sheet is not cancelable, so its button is the only way to close it.
        mBottomSheetDialog.setCancelable(false);
        mBottomSheetDialog.setContentView(view);
        mBottomSheetDialog.show();
    }

    public static void displayNeverAskAgainDialog(final Context context) {

        final AlertDialog dialog = new AlertDialog.Builder(context).create();

        dialog.setTitle(R.string.permission_fine_location_title);
        dialog.setMessage(context.getResources().getString(R.string.permission_fine_location_message));
        // Touches outside do not close the dialog; the negative button opens the app's details
        // settings in a new task, and the positive button only dismisses.
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.permission_fine_location_neg_btn), (dialog1, which) -> {
            dialog.dismiss();

            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });

        dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.permission_fine_location_pos_btn), (dialog1, which) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
