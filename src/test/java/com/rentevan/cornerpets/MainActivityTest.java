package com.rentevan.cornerpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void withoutOverlayPermissionOpensItsScreenAndClosesWhenStillRefused() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
        Intent asked = shadowOf(launch.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.rentevan.cornerpets", asked.getDataString());
        launch.pause().resume();
        assertTrue(launch.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test public void withPermissionAsksForNotificationsThenStartsPetServiceWithMenu() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(activity).getNextStartedService());
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PetService.class.getName(), started.getComponent().getClassName());
        assertEquals("OPEN_MENU", started.getAction());
        assertTrue(activity.isFinishing());
    }
}
