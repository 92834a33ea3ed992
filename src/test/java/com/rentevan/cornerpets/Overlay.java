package com.rentevan.cornerpets;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Test helper: a PetService started as the system starts it, its overlay WebView and the PetHost
 * bridge the page calls.
 */
final class Overlay {
    final ServiceController<PetService> controller;
    final PetService service;
    final WebView view;
    final PetService.PetBridge host;

    private Overlay(ServiceController<PetService> controller) {
        this.controller = controller; service = controller.get();
        view = overlay();
        host = view == null ? null : (PetService.PetBridge) shadowOf(view).getJavascriptInterface("PetHost");
    }

    static Overlay start(Intent intent) {
        ShadowSettings.setCanDrawOverlays(true);
        return new Overlay(Robolectric.buildService(PetService.class, intent).create().startCommand(0, 1));
    }

    static Overlay start(String action) { return start(new Intent(RuntimeEnvironment.getApplication(), PetService.class).setAction(action)); }

    /**
     * The page's start as app.js makes it: ready with the bundled build.
     */
    Overlay ready() { host.ready("0.19.1-3c9a1f07b2e4"); idle(); return this; }

    /**
     * Delivers an intent to the running service as the system would.
     */
    void send(String action) { controller.withIntent(new Intent(service, PetService.class).setAction(action)).startCommand(0, 2); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * The overlay window's WebView, or null when none is added.
     */
    static WebView overlay() {
        WindowManager manager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews()) if (window instanceof WebView) return (WebView) window;
        return null;
    }

    WindowManager.LayoutParams params() { return (WindowManager.LayoutParams) view.getLayoutParams(); }

    String script() { return shadowOf(view).getLastEvaluatedJavascript(); }

    WebResourceResponse serve(String url) { return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, request(url)); }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * What the overlay serves for a page path, as text.
     */
    String page(String path) throws Exception {
        try (InputStream data = serve("https://cornerpets.local/" + path).getData()) { return new String(data.readAllBytes(), StandardCharsets.UTF_8); }
    }
}
