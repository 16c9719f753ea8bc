/*
 * Sets MainActivity.appInForeGround to true on ON_START and to false on ON_STOP of whatever
 * lifecycle this observer is added to. Both handlers log the change, and other code can read the
 * static flag at any time to tell whether the app is visible.
 */
package com.alnenix.hpchydraulics.activity;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleObserver implements LifecycleObserver {
    /**
     *  Tracks whether the app is in the foreground or in the background.
     */

    public static final String TAG = AppLifecycleObserver.class.getCanonicalName();

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        Log.d(TAG, "onEnterForeground()");
        MainActivity.appInForeGround = true;

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        Log.d(TAG, "onEnterBackground()");
        MainActivity.appInForeGround = false;

    }
}
