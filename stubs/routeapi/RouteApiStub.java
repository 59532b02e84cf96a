// Stand-in for the site's route API, which is not in this repo: a small HTTPS server for
// POST /api/native-route on 127.0.0.1:443. The build's hosts file points api.example here, and its
// key pair and trust store (made under target/ by the build) make the connection trusted. It
// answers a straight line from the request's origin to its destination with one arrive step.
package routeapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RouteApiStub {
    private static final double METERS_PER_SECOND = 10;

    private RouteApiStub() {}

    public static HttpsServer start() throws Exception {
        char[] password = System.getProperty("api.storepass").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("api.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/native-route", RouteApiStub::route);
        server.start();
        return server;
    }

    private static void route(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray origin = request.getJSONArray("origin");
            JSONArray destination = request.getJSONArray("destination");
            double distance = meters(origin, destination);
            body = new JSONObject()
                    .put("mode", request.getString("mode"))
                    .put("dataLimited", true)
                    .put("provider", "osm-test")
                    .put("route", new JSONObject()
                            .put("geometry", new JSONObject().put("type", "LineString")
                                    .put("coordinates", new JSONArray().put(origin).put(destination)))
                            .put("distance", distance)
                            .put("duration", distance / METERS_PER_SECOND)
                            .put("orderedSteps", new JSONArray().put(new JSONObject()
                                    .put("instruction", "Arrive at your destination")
                                    .put("type", "arrive")
                                    .put("location", destination)
                                    .put("alongMeters", distance))))
                    .toString();
        } catch (JSONException malformed) {
            status = 400;
            body = "{\"error\":\"malformed request\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Great-circle distance between two [longitude, latitude] points on a 6371 km sphere.
    private static double meters(JSONArray from, JSONArray to) throws JSONException {
        double latFrom = Math.toRadians(from.getDouble(1)), latTo = Math.toRadians(to.getDouble(1));
        double dLat = latTo - latFrom, dLon = Math.toRadians(to.getDouble(0) - from.getDouble(0));
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(latFrom) * Math.cos(latTo) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
