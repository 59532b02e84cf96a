package com.evsavel.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.GeolocationPermissions;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    /**
     * A main-frame error shows the load error dialog, and its positive button triggers exactly one
     * reload once the main looper has run the click.
     */
    @Test public void opensSiteAndRetriesAfterLoadError() {
        WebView webView = open(new Intent(Intent.ACTION_MAIN));
        assertEquals(BuildConfig.SITE_URL, shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(BuildConfig.SITE_URL),
                new WebResourceError() {
                    @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
                    @Override public CharSequence getDescription() { return "offline"; }
                });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(webView.getContext().getString(R.string.load_error_title), shadowOf(dialog).getTitle());
        assertEquals(webView.getContext().getString(R.string.load_error_detail), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the queued click handler so the reload is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    /**
     * Each intent opens a new activity; the expected URLs show %20 for spaces and a fully encoded
     * resolve link, and a blank share falls back to the bare site.
     */
    @Test public void opensPageWithDestinationFromOtherApps() {
        assertEquals("https://app.example?q=Cafe%20Central&lat=48.85&lon=2.35", loaded(
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:48.85,2.35?q=Cafe+Central"))));
        assertEquals("https://app.example?q=Eiffel%20Tower&lat=48.8583&lon=2.2944", loaded(new Intent(
                Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/Eiffel+Tower/@48.8583,2.2944,17z"))));
        assertEquals("https://app.example?q=Meet%20here&resolve=https%3A%2F%2Fmaps.app.goo.gl%2Fabc123",
                loaded(shared("Dinner", "Meet here https://maps.app.goo.gl/abc123")));
        assertEquals(BuildConfig.SITE_URL, loaded(shared(" ", " ")));
    }

    /**
     * Only the site's https origin stays in the WebView; another host or plain http is cancelled.
     * Geolocation is granted to the site's origin and refused to any other.
     */
    @Test public void keepsTrustedNavigationAndGeolocationOnly() {
        WebView webView = open(new Intent(Intent.ACTION_MAIN));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/trip")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://app.example/")));
        // Index 0 records the site's answer and index 1 the other origin's.
        boolean[] granted = new boolean[2];
        GeolocationPermissions.Callback site = (origin, allow, retain) -> granted[0] = allow;
        GeolocationPermissions.Callback other = (origin, allow, retain) -> granted[1] = allow;
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example/", site);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example/", other);
        assertTrue(granted[0]);
        assertFalse(granted[1]);
    }

    /**
     * A message with a prohibited instruction returns false and starts nothing. A valid one starts
     * NativeTripService with the session id and leaves the route pending.
     */
    @Test public void startsTripFromPageMessage() throws Exception {
        MainActivity.TripBridge bridge = bridge(open(new Intent(Intent.ACTION_MAIN)));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        org.json.JSONObject prohibited = TestRoutes.start();
        prohibited.getJSONArray("steps").getJSONObject(0).put("instruction", "Make an illegal U-turn");
        assertFalse(bridge.start(prohibited.toString()));
        // Nothing started for the refused message.
        assertNull(application.getNextStartedService());
        assertTrue(bridge.start(TestRoutes.start().toString()));
        Intent started = application.getNextStartedService();
        assertEquals(NativeTripService.class.getName(), started.getComponent().getClassName());
        assertEquals(TestRoutes.SESSION, started.getStringExtra(NativeTripService.EXTRA_SESSION_ID));
        assertEquals(TestRoutes.SESSION, NativeTripService.pending.get().sessionId);
    }

    /**
     * Stop clears the pending route and sends ACTION_STOP with the session; a route started
     * afterwards is cleared when the activity is destroyed.
     */
    @Test public void stopsSessionAndClearsOnDestroy() throws Exception {
        MainActivity.TripBridge bridge = bridge(open(new Intent(Intent.ACTION_MAIN)));
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        bridge.start(TestRoutes.start().toString());
        // Consumes the start intent so the next one read is the stop.
        application.getNextStartedService();
        bridge.stop(TestRoutes.SESSION);
        assertNull(NativeTripService.pending.get());
        Intent stop = application.getNextStartedService();
        assertEquals(NativeTripService.ACTION_STOP, stop.getAction());
        assertEquals(TestRoutes.SESSION, stop.getStringExtra(NativeTripService.EXTRA_SESSION_ID));
        bridge.start(TestRoutes.start().toString());
        assertNotNull(NativeTripService.pending.get());
        controller.pause().stop().destroy();
        assertNull(NativeTripService.pending.get());
    }

    /**
     * setup runs create, start and resume; the WebView is the only child of the content view
     * because it is set as the whole content.
     */
    private WebView open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        android.view.ViewGroup content = controller.get().findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }

    private String loaded(Intent intent) {
        return shadowOf(open(intent)).getLastLoadedUrl();
    }

    private static Intent shared(String subject, String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject).putExtra(Intent.EXTRA_TEXT, text);
    }

    /**
     * The bridge is looked up by the same name the page uses.
     */
    private static MainActivity.TripBridge bridge(WebView webView) {
        return (MainActivity.TripBridge) shadowOf(webView).getJavascriptInterface("NativeTrip");
    }

    /**
     * A main-frame GET request, so onReceivedError does not skip it.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
