/*
 * Turns a route-start JSON message into a route of [lon, lat] points, cumulative meters per point
 * and ordered steps, and throws JSONException at the first failed bound. fromSelectedResponse
 * checks a routing response against the active route, repacks it into the same ten-key message and
 * sends it through parse, so both paths share every limit.
 */
package com.evsavel.prototype;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeRoute {
    static final int MAX_JSON_CHARS = 600_000;
    final double[][] geometry;
    /**
     * cumulative[i] is the along-route meters from point 0 to point i, so cumulative[0] is 0; it
     * is indexed in step with geometry.
     */
    final double[] cumulative;
    final Step[] steps;
    final String mode;
    final String sessionId;
    final double[] destination;
    final boolean voice;
    final boolean webVoice;
    /**
     * Starts between 0 and steps.length - 1 and is the only non-final field.
     */
    int stepIndex;

    private NativeRoute(double[][] geometry, double[] cumulative, Step[] steps, String mode, String sessionId, double[] destination, boolean voice, boolean webVoice, int stepIndex) {
        this.geometry = geometry; this.cumulative = cumulative; this.steps = steps; this.mode = mode; this.sessionId = sessionId; this.destination = destination; this.voice = voice; this.webVoice = webVoice; this.stepIndex = stepIndex;
    }

    static NativeRoute parse(String raw) throws JSONException {
        if (raw == null || raw.length() < 2 || raw.length() > MAX_JSON_CHARS) throw new JSONException("route size");
        JSONObject root = new JSONObject(raw);
        // An extra key fails the ten-key count even when every expected key is present.
        if (root.length() != 10 || root.optInt("version") != 1 || !"start".equals(root.optString("type"))) throw new JSONException("route version");
        String sessionId = root.getString("sessionId");
        // Exactly 36 characters of lowercase hex digits and hyphens; where the hyphens fall is not
        // checked.
        if (!sessionId.matches("[0-9a-f-]{36}"))
            throw new JSONException("session id");
        String mode = root.optString("mode");
        if (!"responder".equals(mode) && !"normal".equals(mode))
            throw new JSONException("mode");
        double[] destination = point(root.getJSONArray("destination"));
        JSONArray g = root.getJSONArray("geometry"); if (g.length() < 2 || g.length() > 5000) throw new JSONException("geometry size");
        double[][] geometry = new double[g.length()][2]; double[] cumulative = new double[g.length()];
        for (int i = 0; i < g.length(); i++) { geometry[i] = point(g.getJSONArray(i)); if (i > 0) cumulative[i] = cumulative[i - 1] + meters(geometry[i - 1], geometry[i]); }
        // Total length must lie in (0, 1,000,000] m, so a polyline of coincident points totals 0
        // and fails.
        if (cumulative[cumulative.length - 1] <= 0 || cumulative[cumulative.length - 1] > 1_000_000) throw new JSONException("geometry distance");
        if (meters(geometry[geometry.length - 1], destination) > 150) throw new JSONException("destination mismatch");
        JSONArray listed = root.getJSONArray("steps"); if (listed.length() < 1 || listed.length() > 300) throw new JSONException("step size");
        // last holds the previous alongMeters and starts at -1, so the first step may sit at 0 and
        // later steps never go backwards.
        List<Step> parsed = new ArrayList<>(); double last = -1;
        for (int i = 0; i < listed.length(); i++) {
            JSONObject rawStep = listed.getJSONObject(i); if (rawStep.length() != 4) throw new JSONException("step fields");
            String instruction = rawStep.getString("instruction");
            String type = rawStep.getString("type");
            double[] location = point(rawStep.getJSONArray("location"));
            double along = rawStep.getDouble("alongMeters");
            if (instruction.trim().isEmpty() || instruction.length() > 300 || InstructionSafety.isExplicitlyProhibited(instruction)
                    || type.isEmpty() || type.length() > 50 || "depart".equals(type) || !Double.isFinite(along) || along < last || along > cumulative[cumulative.length - 1] + 100)
                throw new JSONException("step value");
            // With accuracy fixed at 5 m the ambiguity slack is 12 m. When the projection is
            // ambiguous, as on a route passing the same spot twice, only the 150 m distance is
            // enforced, because the nearest segment's along value may belong to the wrong pass.
            RouteProjection.Result p = RouteProjection.project(geometry, cumulative, location, 5.0);
            if (p.distance > 150 || (!p.ambiguous && Math.abs(p.along - along) > 150)) throw new JSONException("maneuver progress mismatch");
            // Exactly the last step must be arrive, and it must sit within 150 m of the polyline
            // end.
            boolean arrive = i == listed.length() - 1;
            if ("arrive".equals(type) != arrive || (arrive && meters(location, geometry[geometry.length - 1]) > 150)) throw new JSONException("arrival mismatch");
            parsed.add(new Step(instruction, type, location[0], location[1], along));
            last = along;
        }
        int idx = root.getInt("stepIndex"); if (idx < 0 || idx >= parsed.size()) throw new JSONException("step index");
        return new NativeRoute(geometry, cumulative, parsed.toArray(new Step[0]), mode, sessionId, destination, root.getBoolean("voice"), root.getBoolean("webVoice"), idx);
    }

    static boolean acceptsProvider(String provider, String mode) {
        // The second clause admits the private-road provider only in staging builds and responder mode.
        return BuildConfig.EXPECTED_PROVIDER.equals(provider) || ("staging".equals(BuildConfig.BUILD_TYPE) && "responder".equals(mode) && "gh-private-road-test".equals(provider));
    }

    /**
     * headingDegrees may be null, which turns off both direction checks; a null active route or
     * origin is rejected with the size error.
     */
    static NativeRoute fromSelectedResponse(
            String raw, NativeRoute active, double[] origin, Integer headingDegrees)
            throws JSONException {
        if (active == null || origin == null || raw == null || raw.length() > MAX_JSON_CHARS) {
            throw new JSONException("response size");
        }
        JSONObject response = new JSONObject(raw);
        if (!active.mode.equals(response.optString("mode"))
                || !response.optBoolean("dataLimited")
                || !acceptsProvider(response.optString("provider"), active.mode)) {
            throw new JSONException("response contract");
        }
        JSONObject selected = response.getJSONObject("route");
        JSONObject routeGeometry = selected.getJSONObject("geometry");
        // Distance and duration are only validated, not kept.
        if (!"LineString".equals(routeGeometry.optString("type"))
                || !Double.isFinite(selected.getDouble("distance")) || selected.getDouble("distance") <= 0
                || !Double.isFinite(selected.getDouble("duration")) || selected.getDouble("duration") <= 0) {
            throw new JSONException("response route");
        }
        JSONArray coordinates = routeGeometry.getJSONArray("coordinates");
        JSONArray ordered = selected.getJSONArray("orderedSteps");
        // The first coordinate must be within 100 m of origin.
        if (coordinates.length() < 2 || coordinates.length() > 5000 || ordered.length() < 1 || ordered.length() > 300
                || meters(point(coordinates.getJSONArray(0)), origin) > 100) {
            throw new JSONException("response origin");
        }
        // Keeps the active session, mode, destination and voice flags and restarts at step 0,
        // giving exactly the ten keys parse expects.
        JSONObject replacement = new JSONObject()
                .put("version", 1).put("type", "start").put("sessionId", active.sessionId)
                .put("mode", active.mode).put("destination", new JSONArray(active.destination))
                .put("geometry", coordinates).put("steps", ordered).put("stepIndex", 0)
                .put("voice", active.voice).put("webVoice", active.webVoice);
        // parse then also requires the new route's end to be within 150 m of the unchanged
        // destination.
        NativeRoute validated = parse(replacement.toString());
        if (RouteDirectionGuard.opposesMovement(origin, validated.geometry, headingDegrees)
                || RouteDirectionGuard.earlyBacktracking(origin, validated.geometry, headingDegrees)) {
            throw new JSONException("response doubles back");
        }
        return validated;
    }

    /**
     * Requires exactly [longitude, latitude] with finite values in range.
     */
    static double[] point(JSONArray a) throws JSONException { if (a.length() != 2) throw new JSONException("point shape"); double lon = a.getDouble(0), lat = a.getDouble(1); if (!Double.isFinite(lon) || !Double.isFinite(lat) || lon < -180 || lon > 180 || lat < -90 || lat > 90) throw new JSONException("point range"); return new double[]{lon, lat}; }
    /**
     * Haversine meters, with 12,742,000 being twice a 6,371 km Earth radius; min(1, ...) stops
     * rounding from pushing asin past its domain. Points 0.001 degrees of latitude apart give
     * about 111.2 m.
     */
    static double meters(double[] a, double[] b) { double aa = Math.toRadians(a[1]), bb = Math.toRadians(b[1]); return 12_742_000 * Math.asin(Math.min(1, Math.sqrt(Math.pow(Math.sin((bb - aa) / 2), 2) + Math.cos(aa) * Math.cos(bb) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2)))); }

    static final class Step { final String instruction, type; final double lon, lat, along; Step(String instruction, String type, double lon, double lat, double along) { this.instruction = instruction; this.type = type; this.lon = lon; this.lat = lat; this.along = along; } }
}
