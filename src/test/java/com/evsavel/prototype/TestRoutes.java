/*
 * start() and answer() draw on the same steps() and the same three points. route() turns start()
 * into a string and passes it through NativeRoute.parse.
 */
package com.evsavel.prototype;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A route 500 m north, then right and 439 m east, as the page's start message and as an API answer. */
final class TestRoutes {
    static final String SESSION = "0f0e0d0c-0b0a-4908-8706-050403020100";
    /**
     * Points are [longitude, latitude]. CORNER is 0.0045 degrees north of START, and END is 0.006
     * degrees east of CORNER; at this latitude a degree of longitude is about 73 km.
     */
    static final double[] START = {2.35, 48.85}, CORNER = {2.35, 48.8545}, END = {2.356, 48.8545};

    /**
     * alongMeters is cumulative from START: 500 at the corner, and 500 + 439 = 939 at the end.
     */
    static JSONArray steps() throws JSONException {
        return new JSONArray()
                .put(step("Turn right onto Rue B", "turn", CORNER, 500))
                .put(step("Arrive at your destination", "arrive", END, 939));
    }

    static JSONObject step(String instruction, String type, double[] location, double along)
            throws JSONException {
        return new JSONObject().put("instruction", instruction).put("type", type)
                .put("location", new JSONArray(location)).put("alongMeters", along);
    }

    /**
     * The trip starts at step 0, with voice on and web voice off.
     */
    static JSONObject start() throws JSONException {
        return new JSONObject().put("version", 1).put("type", "start").put("sessionId", SESSION)
                .put("mode", "normal").put("destination", new JSONArray(END))
                .put("geometry", new JSONArray().put(new JSONArray(START))
                        .put(new JSONArray(CORNER)).put(new JSONArray(END)))
                .put("steps", steps()).put("stepIndex", 0).put("voice", true)
                .put("webVoice", false);
    }

    static NativeRoute route() throws JSONException {
        return NativeRoute.parse(start().toString());
    }

    /**
     * Holds the same three points, wrapped as a GeoJSON LineString, with the 939 m total and both
     * steps.
     */
    static JSONObject answer() throws JSONException {
        JSONObject start = start();
        return new JSONObject().put("mode", "normal").put("dataLimited", true)
                .put("provider", "osm-test").put("route", new JSONObject()
                        .put("geometry", new JSONObject().put("type", "LineString")
                                .put("coordinates", start.get("geometry")))
                        .put("distance", 939).put("duration", 90).put("orderedSteps", steps()));
    }
}
