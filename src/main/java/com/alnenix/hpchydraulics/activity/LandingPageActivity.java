/*
 * Landing screen with two buttons that both close it and return to the previous screen. The Extra
 * button first sets MainActivity's static navigation index to 1 and its current tag to the options
 * tag, so the screen returned to can read that state; the Levelling button leaves both unchanged.
 * The toolbar shows the connected device's name or a no-connection text.
 */
package com.alnenix.hpchydraulics.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import com.alnenix.hpchydraulics.R;

public class LandingPageActivity extends MyBaseActivity {

    private final String TAG = "LandingPageActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_landing);

        // Toolbar
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // This title is replaced just below by the title that depends on the connection.
        getSupportActionBar().setTitle(R.string.Fragment_Manual);
        getSupportActionBar().setHomeButtonEnabled(false);

        final Button btnLevelling = findViewById(R.id.Levelling_btn);
        final Button btnExtra = findViewById(R.id.Extra_btn);

        if (MainActivity.DeviceConnected_flg) {
            getSupportActionBar().setTitle(MainActivity.ConnectedDeviceName);
        } else {
            getSupportActionBar().setTitle(R.string.NoActiveConnection);
        }

        btnLevelling.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnExtra.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // These are set before onBackPressed so the values are in place when the previous
                // screen resumes.
                MainActivity.navItemIndex = 1;
                MainActivity.CURRENT_TAG = MainActivity.TAG_OPTIONS;
                onBackPressed();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
