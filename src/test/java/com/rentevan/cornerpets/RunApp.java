package com.rentevan.cornerpets;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The start command (mvn test -Dtest=RunApp): launches MainActivity as the launcher does, runs the
 * PetService start it sends and prints what shows. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent sent = shadowOf(app).getNextStartedService();
        System.out.println("MainActivity started " + sent.getComponent().getShortClassName() + " with action " + sent.getAction());
        Overlay overlay = Overlay.start(sent);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) System.out.println("  action: " + action.title);
        System.out.println("overlay window: type " + overlay.params().type + ", " + overlay.params().width + " x " + overlay.params().height + " px");
        System.out.println("loaded: " + shadowOf(overlay.view).getLastLoadedUrl());
        System.out.println("last script: " + overlay.script());
        WebResourceResponse page = overlay.serve("https://cornerpets.local/");
        String first = new BufferedReader(new InputStreamReader(page.getData(), StandardCharsets.UTF_8)).readLine();
        System.out.println("https://cornerpets.local/ -> " + page.getStatusCode() + " " + page.getMimeType() + ": " + first);
    }
}
