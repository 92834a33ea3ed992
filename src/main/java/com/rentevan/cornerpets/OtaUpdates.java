/*
 * Replaces the packaged game files with signed over-the-air builds. It downloads a signed version
 * document, fetches and unpacks a matching archive into a build directory under the app's files
 * directory, and then serves game files from that directory instead of the packaged assets. Builds
 * move through shared-preferences keys: a staged build is held in memory as pending until begin()
 * records it as otaTrial. ready() then promotes the trial to otaActive and raises otaHigh, while
 * rollback() restores the saved state and backup strings and records the build as otaRejected. The
 * constructor rolls back any leftover trial and then re-verifies the active build against its
 * stored signed manifest.
 */
package com.rentevan.cornerpets;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class OtaUpdates {
    /**
     * Base for both the version document and archive URLs; download() separately rejects any URL
     * whose scheme, host or path prefix differs, so changing this also means changing that check.
     */
    private static final String ORIGIN = "https://updates.example/corner-pets/";

    /**
     * Each manifest's minBridge..maxBridge range must include this value, e.g. min 1 and max 2
     * passes while min 3 fails; it is also reported by status().
     */
    private static final int BRIDGE_API = 2;
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * DER public key read once from assets and passed to OtaVerifier.authenticated for every
     * manifest.
     */
    private final byte[] key;
    private final File root;
    /**
     * One thread, so downloads and old-build cleanup run one at a time in submission order;
     * close() interrupts it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final String bundledBuild;
    /**
     * A downloaded or active build must carry a sequence above this packaged value.
     */
    private final long bundledSequence;
    /**
     * Directory that open() reads from; null means the packaged assets.
     */
    private volatile File served;
    private volatile String build;
    private volatile String state = "current";
    /**
     * Build staged on disk and waiting for begin(); while non-empty, check() starts nothing.
     */
    private volatile String pending = "";
    private volatile boolean checking;
    private volatile boolean closed;
    private volatile long confirmedAt;
    private volatile String availableBuild = "";
    private volatile String availableAndroidVersion = "";
    private volatile int availableAndroidCode;
    /**
     * Verified payload of the staged or trial build, used by begin() to re-hash files and by
     * ready() for the new otaHigh; read and written under the object's lock.
     */
    private JSONObject candidate;
    /**
     * Set on every attempt, including metered skips, to drive the 15-minute cooldown.
     */
    private long lastCheck;

    public OtaUpdates(Context context, SharedPreferences prefs) throws Exception {
        this.context = context; this.prefs = prefs;
        root = new File(context.getFilesDir(), "updates");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Update storage unavailable");
        try (InputStream input = context.getAssets().open("ota-public.der")) { key = readBounded(input, 8192); }
        try (InputStream input = context.getAssets().open("game/native-bundle.json")) {
            JSONObject source = new JSONObject(new String(readBounded(input, 4096), StandardCharsets.UTF_8));
            bundledBuild = source.getString("build"); bundledSequence = source.getLong("sequence");
        }
        build = bundledBuild;
        // A trial still recorded at startup was never confirmed by ready(), so it is treated as
        // failed before choosing what to serve.
        if (!prefs.getString("otaTrial", "").isEmpty()) rollback();
        selectActive();
    }

    private void selectActive() throws Exception {
        // Reset to the packaged assets first, so every early return or exception below leaves the
        // bundle served.
        served = null;
        build = bundledBuild;
        String active = prefs.getString("otaActive", "");
        if (active.isEmpty()) return;
        try {
            File directory = bundleDir(active);
            JSONObject manifest = payload(readManifest(directory));
            if (!manifest.getString("build").equals(active)) throw new IOException("Wrong build");
            // An active build no newer than the packaged one (for example active sequence 10 after
            // an app update ships 12) is dropped without being marked rejected.
            if (manifest.getLong("sequence") <= bundledSequence) {
                prefs.edit().remove("otaActive").commit();
                return;
            }
            // Every file is re-hashed on each start, so a changed or missing file sends control to
            // the catch.
            OtaVerifier.verifyFiles(directory, hashes(manifest));
            served = directory;
            build = active;
        } catch (Exception e) {
            // Any failure marks the build rejected so check() will not stage it again, and reports
            // recovered.
            prefs.edit().remove("otaActive").putString("otaRejected", active).commit();
            state = "recovered";
        }
    }

    private File bundleDir(String value) throws IOException {
        // Accepts names like "1.4.2-0123456789ab", which also keeps the directory a single entry
        // directly under root.
        if (!value.matches("[0-9]+\\.[0-9]+\\.[0-9]+-[a-f0-9]{12}")) throw new IOException("Invalid build");
        return new File(root, value);
    }

    private JSONObject readManifest(File directory) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(directory, "manifest.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Returns the decoded payload only after the signature verifies and every compatibility,
     * build, sequence, archive and file-list rule passes; any failed rule throws.
     */
    private JSONObject payload(JSONObject signed) throws Exception {
        JSONObject payload = new JSONObject(new String(OtaVerifier.authenticated(key, signed.getString("payload"),
            signed.getString("signature")), StandardCharsets.UTF_8));
        if (payload.getInt("format") != 1 || !payload.getString("app").equals("com.rentevan.cornerpets")
                || payload.getInt("minBridge") > BRIDGE_API || payload.getInt("maxBridge") < BRIDGE_API
                || payload.getInt("saveVersion") != 3) throw new IOException("Native update required");
        // The bundleDir result is discarded; the call only validates the build name.
        bundleDir(payload.getString("build")); if (payload.getLong("sequence") <= 0) throw new IOException("Invalid sequence");
        if (!payload.getString("zip").matches("downloads/corner-pets-ota-[0-9]+-[a-f0-9]{12}\\.zip")
                || payload.getLong("bytes") <= 0 || payload.getLong("bytes") > OtaVerifier.MAX_ARCHIVE
                || !payload.getString("sha256").matches("[a-f0-9]{64}")) throw new IOException("Invalid archive");
        hashes(payload); return payload;
    }

    /**
     * Keeps the manifest's key order; manifest.json is excluded because the signed envelope itself
     * is written under that name in each bundle, and the map must hold 4 to 160 entries.
     */
    private Map<String, String> hashes(JSONObject payload) throws Exception {
        JSONObject source = payload.getJSONObject("files"); Map<String, String> result = new LinkedHashMap<>();
        for (Iterator<String> names = source.keys(); names.hasNext();) {
            String name = names.next();
            if (!OtaVerifier.safePath(name) || name.equals("manifest.json")) throw new IOException("Invalid file name");
            String value = source.getString(name);
            if (!value.matches("[a-f0-9]{64}")) throw new IOException("Invalid hash");
            result.put(name, value);
        }
        if (result.size() < 4 || result.size() > 160) throw new IOException("Invalid file count");
        return result;
    }

    public InputStream open(String path) throws IOException {
        File active = served;
        // served is read once so a concurrent rollback cannot switch directories mid-call; child()
        // rejects paths outside the build, and packaged files are looked up under "game/".
        return active == null ? context.getAssets().open("game/" + path) : new FileInputStream(OtaVerifier.child(active, path));
    }

    /**
     * Fields are read under the lock; a JSONException leaves out the remaining fields rather than
     * failing.
     */
    public synchronized String status() {
        JSONObject value = new JSONObject();
        try {
            value.put("state", state).put("pending", pending).put("build", build).put("checking", checking)
                .put("bridge", BRIDGE_API).put("confirmedAt", confirmedAt).put("availableBuild", availableBuild)
                .put("androidVersion", availableAndroidVersion).put("androidCode", availableAndroidCode);
        } catch (JSONException ignored) {}
        return value.toString();
    }

    /**
     * Explicit checks skip the 15-minute cooldown and the metered-network rule. Nothing starts
     * while a check runs, after close, while a staged build waits for begin(), or during a trial
     * until ready() confirms it.
     */
    public synchronized void check(boolean explicit) {
        // Example: a last check 10 minutes ago gives 600000 < 900000 ms, so an automatic check
        // returns here.
        boolean cooldownElapsed = System.currentTimeMillis() - lastCheck >= 15 * 60_000L;
        if (closed || checking || !pending.isEmpty() || trial() || !explicit && !cooldownElapsed) return;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The metered skip still stamps lastCheck, so the next automatic attempt waits another
        // full cooldown.
        if (!explicit && connectivity != null && connectivity.isActiveNetworkMetered()) { state = "metered"; lastCheck = System.currentTimeMillis(); return; }
        // Flags are set before queuing, so a second call returns early even before the worker
        // starts.
        checking = true; state = "checking"; lastCheck = System.currentTimeMillis();
        worker.execute(() -> {
            File archive = new File(root, "download.part"), staging = new File(root, "staging");
            try {
                // The version document is capped at 131072 bytes, and the timestamp query keeps
                // each request unique.
                JSONObject signed = new JSONObject(new String(download(ORIGIN + "version.json?t=" + System.currentTimeMillis(), 131072, null), StandardCharsets.UTF_8));
                JSONObject ota = signed.getJSONObject("ota2");
                JSONObject payload = payload(ota); String value = payload.getString("build");
                // high is the larger of the packaged sequence and the last confirmed one, so an
                // offered build must beat both.
                long sequence = payload.getLong("sequence"), high = Math.max(bundledSequence, prefs.getLong("otaHigh", 0));
                availableBuild = value; JSONObject apk = signed.optJSONObject("apk");
                if (apk != null) { String version = apk.optString("version", ""); if (version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) { availableAndroidVersion = version; availableAndroidCode = Math.max(0, apk.optInt("versionCode", 0)); } }
                confirmedAt = System.currentTimeMillis();
                // Returns when the offer is not newer, is the build already served, or was
                // rejected before; the state reports which case applied.
                if (sequence <= high || value.equals(build) && bundledSequence > 0 || value.equals(prefs.getString("otaRejected", ""))) {
                    state = value.equals(build) ? "current" : value.equals(prefs.getString("otaRejected", "")) ? "recovered" : "stale"; return;
                }
                // Checked again before the large download, since close() may have run during the
                // first request.
                if (closed) return;
                download(ORIGIN + payload.getString("zip"), payload.getLong("bytes"), archive);
                // Both the byte length and the SHA-256 must match the signed values.
                if (archive.length() != payload.getLong("bytes") || !OtaVerifier.hash(archive).equals(payload.getString("sha256"))) throw new IOException("Archive mismatch");
                // unpack() needs to create staging itself, so any leftover copy is removed first.
                if (staging.exists()) OtaVerifier.remove(root, staging);
                OtaVerifier.unpack(archive, staging, hashes(payload));
                // Keep the signed envelope so the bundle can be re-verified on the next start
                Files.write(new File(staging, "manifest.json").toPath(), ota.toString().getBytes(StandardCharsets.UTF_8));
                // An older copy of the same build is replaced; the rename stays inside root.
                File target = bundleDir(value); if (target.exists()) OtaVerifier.remove(root, target);
                if (!staging.renameTo(target)) throw new IOException("Atomic stage failed");
                // pending and candidate are published together under the lock, and only if the
                // object is still open, so begin() never sees one without the other.
                synchronized (OtaUpdates.this) { if (!closed) { candidate = payload; pending = value; state = "ready"; } }
            } catch (Exception ignored) { if (!closed) state = "offline"; }
            finally {
                // Runs after success or failure, so the partial archive and any staging copy are
                // always attempted to be removed.
                checking = false;
                try { if (archive.exists()) OtaVerifier.remove(root, archive); if (staging.exists()) OtaVerifier.remove(root, staging); }
                catch (Exception cleanup) {}
            }
        });
    }

    /**
     * The staged files are re-hashed before use because they sat on disk since staging. The
     * current "state" and "backup" strings are committed as snapshots before served changes, so
     * rollback() can restore them. It returns false without switching if that commit fails.
     */
    public synchronized boolean begin() {
        if (candidate == null || pending.isEmpty() || closed) return false;
        try {
            String value = pending; File directory = bundleDir(value); OtaVerifier.verifyFiles(directory, hashes(candidate));
            if (!prefs.edit().putString("otaTrial", value).putString("otaSnapshot", prefs.getString("state", ""))
                    .putString("otaBackupSnapshot", prefs.getString("backup", "")).commit()) return false;
            served = directory; build = value; pending = ""; state = "applying";
            return true;
        } catch (Exception ignored) { pending = ""; candidate = null; state = "offline"; return false; }
    }

    /**
     * Returns true when no trial exists, and false when the caller's build differs or the payload
     * is gone. Otherwise it commits the trial as active with its sequence as the new otaHigh.
     */
    public synchronized boolean ready(String expected) {
        String trial = prefs.getString("otaTrial", "");
        if (trial.isEmpty()) return true;
        if (!trial.equals(expected) || candidate == null) return false;
        if (!prefs.edit().putString("otaActive", trial).putLong("otaHigh", candidate.optLong("sequence", 0))
                .remove("otaTrial").remove("otaSnapshot").remove("otaBackupSnapshot").commit()) return false;
        candidate = null; state = "current";
        // Queued on the worker, so it runs after any running check, then deletes every other
        // directory under root except the served build and staging.
        worker.execute(() -> { File[] children = root.listFiles(); if (children == null) return; for (File child : children) {
            try { if (child.isDirectory() && !child.equals(served) && !child.getName().equals("staging")) OtaVerifier.remove(root, child); }
            catch (Exception ignored) {} } });
        return true;
    }

    /**
     * Restores the snapshots, marks the trial rejected, and then reselects the previous active
     * build or the packaged assets; if that throws, serving falls back to the packaged assets.
     */
    public synchronized boolean rollback() {
        String trial = prefs.getString("otaTrial", "");
        if (trial.isEmpty()) return false;
        if (!prefs.edit().putString("state", prefs.getString("otaSnapshot", "")).putString("backup", prefs.getString("otaBackupSnapshot", ""))
                .putString("otaRejected", trial).remove("otaTrial").remove("otaSnapshot").remove("otaBackupSnapshot").commit()) return false;
        pending = ""; candidate = null; state = "recovered";
        try { selectActive(); } catch (Exception ignored) { served = null; build = bundledBuild; }
        return true;
    }

    public synchronized boolean trial() { return !prefs.getString("otaTrial", "").isEmpty(); }
    /**
     * shutdownNow interrupts the worker, and the download loop checks both closed and the
     * interrupt flag.
     */
    public void close() { closed = true; worker.shutdownNow(); }

    /**
     * Throws as soon as the running total would pass maximum; e.g. with maximum 4096, a single
     * 5000-byte read fails before anything is written.
     */
    private static byte[] readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1;) { if (output.size() + count > maximum) throw new IOException("Response too large"); output.write(buffer, 0, count); }
        return output.toByteArray();
    }

    /**
     * With a null destination the body is returned as bytes; otherwise it streams to the file and
     * returns an empty array. Redirects are off so the host check holds for the actual request,
     * and identity encoding keeps byte counts equal to the signed size. An unknown length (-1)
     * passes the header check and is limited in the read loop.
     */
    private byte[] download(String url, long maximum, File destination) throws Exception {
        URL parsed = new URL(url); if (!parsed.getProtocol().equals("https") || !parsed.getHost().equals("updates.example") || !parsed.getPath().startsWith("/corner-pets/")) throw new IOException("Invalid host");
        HttpsURLConnection connection = (HttpsURLConnection) parsed.openConnection(); connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache"); connection.setRequestProperty("Accept-Encoding", "identity");
        try (InputStream input = connection.getResponseCode() == 200 && connection.getContentLengthLong() <= maximum ? connection.getInputStream() : null) {
            if (input == null) throw new IOException("Update unavailable");
            if (destination != null) try (OutputStream output = new FileOutputStream(destination)) { byte[] buffer = new byte[32768]; long total = 0; for (int count; (count = input.read(buffer)) != -1;) { if (closed || Thread.currentThread().isInterrupted()) throw new IOException("Stopped"); total += count; if (total > maximum) throw new IOException("Download too large"); output.write(buffer, 0, count); } return new byte[0]; }
            // The int cast holds because this path is only used for the 131072-byte version
            // document.
            return readBounded(input, (int) maximum);
        } finally { connection.disconnect(); }
    }
}
