/*
 * Shows the site in a full-screen WebView and links it to the native trip service. Page navigation
 * is kept to the site's origin or the sign-in origin, and geolocation is granted only to the site.
 * Launch intents (VIEW and SEND) are turned into q, lat, lon and resolve query parameters on the
 * site URL. The page reaches TripBridge as "NativeTrip". Its start call parses a route, leaves it
 * in NativeTripService.pending and starts the service with the session id, and its stop call
 * clears that route and sends ACTION_STOP. The activity's resume and pause flip
 * NativeTripService.pageAttached, which the service reads on every fix.
 */
package com.evsavel.prototype;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;

/** The app's start: the site in a WebView, with destinations from other apps and the trip bridge. */
public class MainActivity extends Activity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return !AccessSessionCookie.sameOrigin(BuildConfig.SITE_URL, url)
                        && !TrustedAuthOrigin.allows(BuildConfig.ACCESS_AUTH_ORIGIN, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored; only a failed page load shows the dialog, whose
                // retry button reloads the WebView.
                if (!request.isForMainFrame()) return;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.load_error_title)
                        .setMessage(R.string.load_error_detail)
                        .setPositiveButton(R.string.retry, (dialog, which) -> webView.reload())
                        .show();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // The last argument, false, means the decision is not retained, so each prompt is
                // judged again by TrustedGeoOrigin.
                callback.invoke(origin, TrustedGeoOrigin.allows(BuildConfig.SITE_URL, origin), false);
            }
        });
        // The page sees this object as window.NativeTrip; only its @JavascriptInterface methods
        // can be called from script.
        webView.addJavascriptInterface(new TripBridge(), "NativeTrip");
        setContentView(webView);
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Both the service's GPS updates and the page's geolocation need this runtime
            // permission; request code 1 has no result handler here.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
        load(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest launch rather than the first
        // one.
        setIntent(intent);
        load(intent);
    }

    private void load(Intent intent) {
        DestinationIntent.Destination destination = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            destination = DestinationIntent.fromSharedText(
                    intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getStringExtra(Intent.EXTRA_TEXT));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            destination = DestinationIntent.fromUri(intent.getDataString());
        }
        // A share of blank subject and text gives null, so the plain site URL is loaded.
        if (destination == null || destination.isEmpty()) {
            webView.loadUrl(BuildConfig.SITE_URL);
            return;
        }
        Uri.Builder url = Uri.parse(BuildConfig.SITE_URL).buildUpon();
        if (destination.text != null && !destination.text.isEmpty()) {
            url.appendQueryParameter("q", destination.text);
        }
        if (destination.hasPoint()) {
            url.appendQueryParameter("lat", String.valueOf(destination.lat))
                    .appendQueryParameter("lon", String.valueOf(destination.lon));
        }
        // A link that still needs resolving is passed through encoded, for example
        // resolve=https%3A%2F%2Fmaps.app.goo.gl%2Fabc123, and is left to the page.
        if (destination.resolveUrl != null) url.appendQueryParameter("resolve", destination.resolveUrl);
        webView.loadUrl(url.build().toString());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While this is true, the service leaves spoken cues with webVoice and rerouting to the
        // page.
        NativeTripService.pageAttached = true;
    }

    @Override
    protected void onPause() {
        NativeTripService.pageAttached = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only a route that the service has not yet taken is dropped; a trip already running keeps
        // going.
        NativeTripCommands.clearAllPending(NativeTripService.pending);
        super.onDestroy();
    }

    /** The page's side of a trip: it starts guidance with its route and stops its session. */
    public final class TripBridge {
        /**
         * Returns false when NativeRoute.parse rejects the message, for example when a step has a
         * prohibited instruction, and no service is started. The route is stored before the
         * service starts, so onStartCommand can take it by session id. A second start made before
         * that replaces the stored route.
         */
        @JavascriptInterface
        public boolean start(String message) {
            NativeRoute route;
            try {
                route = NativeRoute.parse(message);
            } catch (JSONException refused) {
                return false;
            }
            NativeTripService.pending.set(route);
            startForegroundService(new Intent(MainActivity.this, NativeTripService.class)
                    .putExtra(NativeTripService.EXTRA_SESSION_ID, route.sessionId));
            return true;
        }

        @JavascriptInterface
        public void stop(String sessionId) {
            // Clearing first keeps a route that has not been taken from starting after the stop.
            // The stop itself reaches the service through startService with ACTION_STOP.
            NativeTripCommands.clearStoppedPending(NativeTripService.pending, sessionId);
            startService(new Intent(MainActivity.this, NativeTripService.class)
                    .setAction(NativeTripService.ACTION_STOP)
                    .putExtra(NativeTripService.EXTRA_SESSION_ID, sessionId));
        }
    }
}
