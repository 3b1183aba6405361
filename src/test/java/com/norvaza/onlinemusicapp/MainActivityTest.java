/*
 * Checks that MainActivity, without the overlay permission, opens the system screen for granting
 * it and starts no service. It then checks that once the permission is granted, a pause and resume
 * start the ServiceWithWebView that the assertion names.
 */
package com.norvaza.onlinemusicapp;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void asksForTheOverlayPermissionAndStartsTheServiceOnceGranted() {
        Application application = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

        Intent asked = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The settings screen is aimed at the app's own package through a package: URI.
        assertEquals("package:ru.evlalio.onlinemusicapp", asked.getDataString());
        // No service may start before the user grants the permission.
        assertNull(shadowOf(application).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The pause and resume give the activity a chance to check the permission again, after
        // which the service must have started.
        activity.pause().resume();
        assertEquals(ru.evlalio.onlinemusicapp.ServiceWithWebView.class.getName(),
                shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
