package com.alnenix.hpchydraulics.activity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alnenix.hpchydraulics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = Phone.boot();
    }

    @Test
    public void launcherIntentStartsStartupActivityWithTheDisclaimer() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());
        assertEquals(StartupActivity.class, launcher);
        Robolectric.buildActivity(StartupActivity.class, launch).setup();
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.disclaimer_title),
                ((TextView) disclaimer.findViewById(R.id.alert_disclaimer_title)).getText().toString());
    }
}
