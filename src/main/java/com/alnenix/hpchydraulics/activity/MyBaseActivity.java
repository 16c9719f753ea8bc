/*
 * Gives each subclass activity a shared hook: on resume it registers itself through
 * Functions.setCurrentActivity, and on pause it clears that to null.
 */
package com.alnenix.hpchydraulics.activity;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.alnenix.hpchydraulics.functions.Functions;

public class MyBaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
        Functions.setCurrentActivity(this);
        Log.d("MyBaseActivity", "onResume() " + getLocalClassName());
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Between this pause and the next resume, Functions holds null.
        clearReferences();
        Log.d("MyBaseActivity", "onPause()" + getLocalClassName());
    }
    private void clearReferences(){
        Functions.setCurrentActivity(null);
    }
}
