/*
 * Exercises the app's over-the-air update flow through the PetHost bridge of an Overlay, against a
 * separate JVM process that runs stubs/UpdateServer.java on a bundle built from four small files.
 * serve starts that process and blocks until it prints its "serving" line, and stopServer ends it
 * after each test. checked forces a check and polls updateStatus until it stops checking. trial
 * applies an update on top of two saves and then overwrites the stored saves, so that
 * assertRolledBack can show that rollback restored the saves from before the trial.
 */
package com.rentevan.cornerpets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Updates through PetHost on a started PetService, against the update server stand-in in stubs/
 * started as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The server names its zip after the last 12 characters of the build, so every build used here
     * needs a suffix at least that long (here "0123456789ab"). PAGE is the staged index.html,
     * which lets page checks tell the update from the built-in page.
     */
    private static final String BUILD = "0.19.2-0123456789ab", PAGE = "<p>0.19.2</p>";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The tests read saves from and plant saves into this same preferences file, so what the app
     * wrote can be checked directly.
     */
    private final SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("corner-pets", Context.MODE_PRIVATE);
    private Process server;

    /**
     * Runs the server with the JDK's source launcher from java.home. readLine blocks until the
     * server prints its first line or exits. Optional apk arguments are a version and a
     * versionCode, which the server adds to version.json.
     */
    private void serve(String build, String sequence, String... apk) throws Exception {
        File bundle = folder.newFolder();
        String[][] files = {{"index.html", PAGE}, {"app.js", "PetHost.ready(window.CORNER_PETS_BUILD);"},
            {"release.js", "window.CORNER_PETS_BUILD = '" + build + "';"}, {"style.css", "p { color: #123; }"}};
        for (String[] file : files) Files.write(new File(bundle, file[0]).toPath(), file[1].getBytes(StandardCharsets.UTF_8));
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", bundle.getPath(), build, sequence));
        command.addAll(Arrays.asList(apk));
        // With stderr merged, a startup failure's first line becomes the assertion message below
        // instead of a silent null.
        server = new ProcessBuilder(command).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        assertTrue(line, line != null && line.startsWith("serving"));
    }

    @After public void stopServer() throws Exception { if (server != null) { server.destroy(); server.waitFor(); } }

    /**
     * Forces a check, then polls every 100 ms, up to 300 times (about 30 s). It returns the last
     * status even if that status still reports checking.
     */
    private static JSONObject checked(Overlay overlay) throws Exception {
        overlay.host.checkUpdates(true);
        JSONObject status = new JSONObject(overlay.host.updateStatus());
        for (int wait = 0; status.getBoolean("checking") && wait < 300; wait++) { Thread.sleep(100); status = new JSONObject(overlay.host.updateStatus()); }
        return status;
    }

    /**
     * A started overlay with saves "one" then "two", running the staged update as a trial.
     */
    private Overlay trial() throws Exception {
        serve(BUILD, "2");
        Overlay overlay = Overlay.start((String) null).ready();
        overlay.host.saveState("{\"version\":3,\"day\":1}");
        overlay.host.saveState("{\"version\":3,\"day\":2}");
        assertEquals("ready", checked(overlay).getString("state"));
        assertTrue(overlay.host.applyUpdate());
        Overlay.idle();
        assertEquals(PAGE, overlay.page("index.html"));
        // Replaces the current save with day 9 and empties backup once the trial is running. A
        // rollback that only kept current values would then fail assertRolledBack, which expects
        // days 2 and 1.
        store.edit().putString("state", "{\"version\":3,\"day\":9}").putString("backup", "").commit();
        return overlay;
    }

    private void assertRolledBack(Overlay overlay) throws Exception {
        // A page starting with a doctype is the built-in bundle, not PAGE, so the staged files are
        // no longer served.
        assertTrue(overlay.page("index.html").startsWith("<!DOCTYPE html>"));
        assertEquals("{\"version\":3,\"day\":2}", store.getString("state", ""));
        assertEquals("{\"version\":3,\"day\":1}", store.getString("backup", ""));
        assertEquals("recovered", new JSONObject(overlay.host.updateStatus()).getString("state"));
    }

    /**
     * Passing apk arguments makes status report androidVersion. Applying reloads the view at the
     * local origin, and ready(BUILD) moves the state from trial to current. A fresh overlay after
     * destroy still serves PAGE, so the promotion persists.
     */
    @Test public void checkStagesApplyServesAndReadyPromotesTheUpdate() throws Exception {
        serve(BUILD, "2", "0.20.0", "30");
        Overlay overlay = Overlay.start((String) null).ready();
        JSONObject status = checked(overlay);
        assertEquals("ready", status.getString("state"));
        assertEquals(BUILD, status.getString("availableBuild"));
        assertEquals("0.20.0", status.getString("androidVersion"));
        assertTrue(overlay.host.applyUpdate());
        Overlay.idle();
        assertEquals("https://cornerpets.local/index.html", shadowOf(overlay.view).getLastLoadedUrl());
        assertEquals(PAGE, overlay.page("index.html"));
        overlay.host.ready(BUILD);
        Overlay.idle();
        assertEquals("current", new JSONObject(overlay.host.updateStatus()).getString("state"));
        overlay.controller.destroy();
        assertEquals(PAGE, Overlay.start((String) null).page("index.html"));
    }

    @Test public void offerNoNewerThanTheBundleIsStale() throws Exception {
        // Offers build 0.19.0 at sequence 1 and expects it to be refused as stale.
        serve("0.19.0-0123456789ab", "1");
        assertEquals("stale", checked(Overlay.start((String) null).ready()).getString("state"));
    }

    @Test public void checkDuringATrialLeavesItAndTheNextUpdateToReady() throws Exception {
        Overlay overlay = trial();
        // Stops the first server before starting a second, because both would need the same port.
        stopServer();
        serve("0.19.3-0123456789ab", "3");
        checked(overlay);
        // Confirms the trial only after the new check, so the second check runs with the next
        // update already known.
        overlay.host.ready(BUILD);
        Overlay.idle();
        assertEquals("ready", checked(overlay).getString("state"));
        assertTrue(overlay.host.applyUpdate());
    }

    @Test public void trialWithoutReadyIsRolledBackByTheBootTimeout() throws Exception {
        Overlay overlay = trial();
        // Advances main-looper time by 91 s without any ready call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertRolledBack(overlay);
    }

    @Test public void trialLeftAtARestartIsRolledBack() throws Exception {
        // Destroying the controller mid-trial, then starting again, stands for an app restart
        // before confirmation.
        trial().controller.destroy();
        assertRolledBack(Overlay.start((String) null));
    }
}
