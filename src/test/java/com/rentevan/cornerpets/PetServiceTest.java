package com.rentevan.cornerpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PetServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void startShowsNotificationAndOverlayAtClampedSpot() {
        app.getSharedPreferences("corner-pets", Context.MODE_PRIVATE).edit().putInt("x", 100000).commit();
        Overlay overlay = Overlay.start("OPEN_MENU");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("friends", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("보이기", notification.actions[0].title);
        assertEquals("숨기기", notification.actions[1].title);
        assertEquals("종료", notification.actions[2].title);
        WindowManager.LayoutParams params = overlay.params();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type);
        assertEquals(app.getResources().getDisplayMetrics().widthPixels - params.width, params.x);
        assertEquals("https://cornerpets.local/index.html", shadowOf(overlay.view).getLastLoadedUrl());
    }

    @Test public void withoutOverlayPermissionStopsItself() {
        ShadowSettings.setCanDrawOverlays(false);
        PetService service = Robolectric.buildService(PetService.class, new Intent(app, PetService.class)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(Overlay.overlay());
    }

    @Test public void commandsWaitForReadyAndOnlyTheLatestArrives() {
        Overlay overlay = Overlay.start("SHOW_PETS");
        overlay.send("HIDE_PETS");
        assertFalse(overlay.script().contains("onNativeCommand"));
        overlay.ready();
        assertEquals("window.onNativeCommand&&window.onNativeCommand('hide')", overlay.script());
        overlay.send("OPEN_MENU");
        assertEquals("window.onNativeCommand&&window.onNativeCommand('menu')", overlay.script());
    }

    @Test public void readyTellsScreenStateAndInfoNamesTheBuild() throws Exception {
        Overlay overlay = Overlay.start((String) null).ready();
        assertEquals("window.onNativeScreen&&window.onNativeScreen(true)", overlay.script());
        JSONObject info = new JSONObject(overlay.host.nativeInfo());
        assertEquals("0.19.1", info.getString("version"));
        assertEquals(29, info.getInt("code"));
        assertEquals("direct", info.getString("channel"));
        assertEquals("webp", overlay.host.runtimeImageFormat());
    }

    @Test public void screenOffPausesThePageAndOutsideTouchReachesOpenMenu() {
        Overlay overlay = Overlay.start((String) null).ready();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Overlay.idle();
        assertEquals("window.onNativeScreen&&window.onNativeScreen(false)", overlay.script());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Overlay.idle();
        assertEquals("window.onNativeScreen&&window.onNativeScreen(true)", overlay.script());
        assertTrue(shadowOf(overlay.view).wasOnResumeCalled());
        overlay.host.resize(240, 380, true);
        Overlay.idle();
        MotionEvent outside = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_OUTSIDE, 0, 0, 0);
        assertTrue(overlay.view.dispatchTouchEvent(outside));
        assertEquals("window.onNativeOutside&&window.onNativeOutside()", overlay.script());
    }

    @Test public void storefrontPauseHoldsOverlayForItsHolderOnly() {
        Overlay overlay = Overlay.start((String) null).ready();
        assertTrue(PetService.pauseForStorefront("storefront-one"));
        overlay.send("SHOW_PETS");
        assertEquals(View.GONE, overlay.view.getVisibility());
        assertEquals("window.onNativeScreen&&window.onNativeScreen(false)", overlay.script());
        assertFalse(PetService.pauseForStorefront("storefront-two"));
        PetService.resumeFromStorefront("storefront-two");
        assertEquals(View.GONE, overlay.view.getVisibility());
        assertTrue(PetService.pauseForStorefront("storefront-one"));
        PetService.resumeFromStorefront("storefront-one");
        assertEquals(View.VISIBLE, overlay.view.getVisibility());
        assertEquals("window.onNativeCommand&&window.onNativeCommand('show')", overlay.script());
    }

    @Test public void stopEndsServiceAndRemovesWindow() {
        Overlay overlay = Overlay.start((String) null);
        overlay.host.stopPets();
        Overlay.idle();
        assertTrue(shadowOf(overlay.service).isStoppedBySelf());
        overlay.controller.destroy();
        assertNull(Overlay.overlay());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        overlay = Overlay.start((String) null);
        overlay.send("STOP_PETS");
        assertTrue(shadowOf(overlay.service).isStoppedBySelf());
    }

    @Test public void overlayServesBundledPageAndRefusesEverythingElse() throws Exception {
        Overlay overlay = Overlay.start((String) null);
        try (InputStream asset = app.getAssets().open("game/index.html")) {
            assertEquals(new String(asset.readAllBytes(), StandardCharsets.UTF_8), overlay.page(""));
        }
        assertEquals("text/html", overlay.serve("https://cornerpets.local/index.html").getMimeType());
        assertEquals("text/javascript", overlay.serve("https://cornerpets.local/app.js").getMimeType());
        assertEquals("image/webp", overlay.serve("https://cornerpets.local/pet.webp").getMimeType());
        for (String url : new String[] {"https://example.com/index.html", "http://cornerpets.local/index.html",
                "https://cornerpets.local/../ota-public.der", "https://cornerpets.local/a\\b.js", "https://cornerpets.local/missing.js"}) {
            WebResourceResponse denied = overlay.serve(url);
            assertEquals(url, 403, denied.getStatusCode());
            assertEquals(url, -1, denied.getData().read());
        }
        assertTrue(shadowOf(overlay.view).getWebViewClient().shouldOverrideUrlLoading(overlay.view, Overlay.request("https://example.com/")));
    }
}
