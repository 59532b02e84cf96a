/*
 * Sends one route request to the native-route endpoint and returns the raw JSON response text, or
 * null when the request is skipped or rejected. The body carries the given origin plus the prior
 * route's destination and mode. When an Access auth origin is configured, AccessSessionCookie
 * first confirms that the site and the API share an origin, then selects session cookies from the
 * WebView cookie store. The response is read only on HTTP 200 and is capped at 600,000 bytes, and
 * exceptions propagate to the caller.
 */
package com.evsavel.prototype;

import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundRouteClient {
    private static final String ORIGIN = BuildConfig.SITE_URL;
    private static final String ENDPOINT = BuildConfig.API_URL + "/native-route";
    private static final int MAX_RESPONSE_BYTES = 600_000;

    private BackgroundRouteClient() {}

    // Exactly one bounded request with no retry.
    static String request(double[] origin, NativeRoute prior, Integer bearing,
            boolean avoidPassedTurn) throws Exception {
        JSONObject request = new JSONObject()
                .put("origin", new JSONArray(origin))
                .put("destination", new JSONArray(prior.destination))
                .put("mode", prior.mode);
        if (bearing != null) request.put("bearing", bearing);
        if (avoidPassedTurn) request.put("avoidManeuverRadius", 80);
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        String cookie = null;
        if (!BuildConfig.ACCESS_AUTH_ORIGIN.isEmpty()) {
            // Without a matching origin or an authorization cookie, the request is skipped
            // entirely instead of being sent without credentials.
            if (!AccessSessionCookie.sameOrigin(ORIGIN, BuildConfig.API_URL)) return null;
            cookie = AccessSessionCookie.select(CookieManager.getInstance().getCookie(ENDPOINT));
            if (cookie == null) return null;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
        try {
            connection.setInstanceFollowRedirects(false); // Do not resend Access cookies cross-origin.
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            connection.setDoOutput(true);
            // A fixed-length stream sends a Content-Length header and lets the body go out without
            // chunked encoding.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // A declared length above the cap is rejected early; an unknown length (-1) passes and
            // is bounded by the read loop.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
                    connection.getContentLengthLong() > MAX_RESPONSE_BYTES) return null;
            try (InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so a response with no declared length still stops
                    // at the cap.
                    if (out.size() + count > MAX_RESPONSE_BYTES) return null;
                    out.write(buffer, 0, count);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on every path, including early null returns and thrown exceptions.
            connection.disconnect();
        }
    }
}
