/*
 * Checks NativeRoute's parsing of the page's start message and its building of a replacement route
 * from a route answer.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class NativeRouteTest {
    /**
     * Two steps ending in an arrival, a cumulative length of about 939.4 m at the third point and
     * the given destination.
     */
    @Test public void parsesValidStartMessage() throws Exception {
        NativeRoute route = TestRoutes.route();
        assertEquals(TestRoutes.SESSION, route.sessionId);
        assertEquals(2, route.steps.length);
        assertEquals("arrive", route.steps[1].type);
        assertEquals(939.4, route.cumulative[2], 0.1);
        assertArrayEquals(TestRoutes.END, route.destination, 0);
    }

    /**
     * Rejected: an unknown key, a malformed session id, a prohibited instruction, a last step that
     * is not an arrival and a destination that differs from the route's end.
     */
    @Test public void refusesInvalidStartMessages() throws Exception {
        refused(TestRoutes.start().put("extra", 1));
        refused(TestRoutes.start().put("sessionId", "not-a-session"));
        JSONObject prohibited = TestRoutes.start();
        prohibited.getJSONArray("steps").getJSONObject(0).put("instruction", "Make an illegal U-turn");
        refused(prohibited);
        JSONObject noArrival = TestRoutes.start();
        noArrival.getJSONArray("steps").getJSONObject(1).put("type", "turn");
        refused(noArrival);
        refused(TestRoutes.start().put("destination", new JSONArray(new double[] {2.36, 48.8545})));
    }

    /**
     * The replacement keeps the active session and starts again at step 0 with its own three-point
     * geometry, even though the active route was on step 1.
     */
    @Test public void buildsReplacementFromAnswer() throws Exception {
        NativeRoute active = TestRoutes.route();
        active.stepIndex = 1;
        NativeRoute replacement = NativeRoute.fromSelectedResponse(
                TestRoutes.answer().toString(), active, new double[] {2.3501, 48.8501}, 0);
        assertEquals(TestRoutes.SESSION, replacement.sessionId);
        assertEquals(0, replacement.stepIndex);
        assertEquals(3, replacement.geometry.length);
    }

    /**
     * Answers are refused for another provider, another mode or dataLimited false. They are also
     * refused when the origin no longer fits the answer or the heading is 180 instead of 0.
     */
    @Test public void refusesUnusableAnswers() throws Exception {
        NativeRoute active = TestRoutes.route();
        double[] origin = TestRoutes.START;
        replacementRefused(TestRoutes.answer().put("provider", "other"), active, origin, 0);
        replacementRefused(TestRoutes.answer().put("mode", "responder"), active, origin, 0);
        replacementRefused(TestRoutes.answer().put("dataLimited", false), active, origin, 0);
        replacementRefused(TestRoutes.answer(), active, new double[] {2.35, 48.849}, 0);
        replacementRefused(TestRoutes.answer(), active, origin, 180);
    }

    /**
     * Passes only if parsing throws JSONException.
     */
    private static void refused(JSONObject message) {
        try {
            NativeRoute.parse(message.toString());
            fail("accepted " + message);
        } catch (JSONException expected) {
        }
    }

    /**
     * Passes only if building the replacement throws JSONException.
     */
    private static void replacementRefused(JSONObject answer, NativeRoute active, double[] origin,
            Integer heading) {
        try {
            NativeRoute.fromSelectedResponse(answer.toString(), active, origin, heading);
            fail("accepted " + answer);
        } catch (JSONException expected) {
        }
    }
}
