package com.rentevan.cornerpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's PetHost calls on a started PetService; the default screen is 320 x 470 px at density 1.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences store = app.getSharedPreferences("corner-pets", Context.MODE_PRIVATE);

    @Test public void saveStateKeepsVersionThreeAndMovesPreviousToBackup() {
        Overlay overlay = Overlay.start((String) null);
        assertFalse(overlay.host.saveState("{\"version\":3}"));
        overlay.ready();
        assertTrue(overlay.host.saveState("{\"version\":3,\"day\":1}"));
        assertTrue(overlay.host.saveState("{\"version\":3,\"day\":2}"));
        assertFalse(overlay.host.saveState("not json"));
        assertFalse(overlay.host.saveState("{\"version\":2}"));
        assertFalse(overlay.host.saveState("{\"version\":3,\"pad\":\"" + "x".repeat(200000) + "\"}"));
        assertEquals("{\"version\":3,\"day\":2}", overlay.host.loadState());
        assertEquals("{\"version\":3,\"day\":1}", overlay.host.loadBackup());
    }

    @Test public void petViewportKeepsFeetAndFinishMoveStoresUnshiftedSpot() {
        Overlay overlay = Overlay.start((String) null);
        WindowManager.LayoutParams params = overlay.params();
        assertEquals(12, params.x);
        assertEquals(72, params.y);
        overlay.host.petViewport(20, 40, 100, 100);
        Overlay.idle();
        assertEquals(32, params.x);
        assertEquals(63, params.y);
        assertEquals(100, params.width);
        overlay.host.finishMove();
        Overlay.idle();
        assertEquals(12, store.getInt("x", -1));
        assertEquals(72, store.getInt("y", -1));
    }

    @Test public void menuOpensAtRememberedSpotAndClosesToCollapsedSpot() {
        Overlay overlay = Overlay.start((String) null).ready();
        WindowManager.LayoutParams params = overlay.params();
        overlay.host.resize(240, 380, true);
        Overlay.idle();
        assertEquals(60, params.y);
        overlay.host.moveMenuBy(-10, 10);
        overlay.host.finishMenuMove();
        overlay.host.resize(180, 180, false);
        Overlay.idle();
        assertEquals(12, params.x);
        assertEquals(72, params.y);
        assertEquals(2, store.getInt("menuX", -1));
        overlay.host.resize(240, 380, true);
        Overlay.idle();
        assertEquals(2, params.x);
        assertEquals(50, params.y);
    }

    @Test public void movesStayOnScreenAndWalkReportsBlockedAtEdge() {
        Overlay overlay = Overlay.start((String) null).ready();
        WindowManager.LayoutParams params = overlay.params();
        overlay.host.moveBy(-100, 100);
        Overlay.idle();
        assertEquals(0, params.x);
        assertEquals(30, params.y);
        overlay.host.walkBy(8);
        Overlay.idle();
        assertEquals("window.onNativeWalk&&window.onNativeWalk(8,8.0,false)", overlay.script());
        overlay.host.walkBy(-12);
        Overlay.idle();
        assertEquals("window.onNativeWalk&&window.onNativeWalk(-12,-8.0,true)", overlay.script());
    }

    @Test public void helpOpensOnlyAWellFormedLesson() {
        Overlay overlay = Overlay.start((String) null);
        overlay.host.openHelp("first-steps");
        overlay.host.openHelp("../admin");
        Overlay.idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://updates.example/corner-pets/help/first-steps.html", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).checkActivities(true);
        overlay.host.openHelp("first-steps");
        Overlay.idle();
        assertEquals("도움말을 열 앱이 없어요. 브라우저를 확인해 주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void buttonClickPlaysOnlyWhileOverlayIsAvailable() {
        Overlay overlay = Overlay.start((String) null).ready();
        assertTrue(overlay.host.playButtonClick(0.5));
        assertFalse(overlay.host.playButtonClick(1.5));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Overlay.idle();
        assertFalse(overlay.host.playButtonClick(0.5));
    }
}
