/*
 * Checks VoiceCuePlanner's staged cues for one maneuver, its arrival wording and distance labels,
 * and how a spoken stage carries over when the route is replaced.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VoiceCuePlannerTest {
    private static final String TURN = "Turn left onto Main Street";

    @Test public void speaksEachStageOnce() {
        VoiceCuePlanner planner = new VoiceCuePlanner();
        // 1000 m is 0.62 miles, which falls in the far stage.
        assertEquals("Continue on route for 0.6 miles, then turn left onto Main Street",
                planner.next(0, TURN, "turn", 1000));
        // 950 m is still in the same stage, so nothing is repeated.
        assertNull(planner.next(0, TURN, "turn", 950));
        assertEquals("In half a mile, turn left onto Main Street", planner.next(0, TURN, "turn", 700));
        assertEquals("In a quarter mile, turn left onto Main Street", planner.next(0, TURN, "turn", 300));
        // Moving back out to 350 m after the quarter-mile cue does not bring back an earlier
        // stage.
        assertNull(planner.next(0, TURN, "turn", 350));
        assertEquals("In 200 feet, turn left onto Main Street", planner.next(0, TURN, "turn", 50));
        // At 10 m the bare instruction is spoken, and nothing is spoken at 5 m. On step 1 the
        // instruction is spoken at 10 m but not at 0 m.
        assertEquals(TURN, planner.next(0, TURN, "turn", 10));
        assertNull(planner.next(0, TURN, "turn", 5));
        assertNull(planner.next(1, TURN, "turn", 0));
        assertEquals(TURN, planner.next(1, TURN, "turn", 10));
    }

    @Test public void wordsArrival() {
        String arrive = "Arrive at your destination";
        assertEquals("Continue for 0.6 miles toward your destination",
                VoiceCuePlanner.preview(arrive, "arrive", 1000));
        assertEquals("Destination in half a mile", VoiceCuePlanner.preview(arrive, "arrive", 700));
        assertEquals("Destination in a quarter mile", VoiceCuePlanner.preview(arrive, "arrive", 300));
        assertEquals("Destination in 200 feet", VoiceCuePlanner.preview(arrive, "arrive", 50));
        assertEquals("Approaching your destination", new VoiceCuePlanner().next(1, arrive, "arrive", 0));
    }

    @Test public void labelsDistances() {
        assertEquals("0.3 miles", VoiceCuePlanner.distanceLabel(500));
        // Labels switch to feet below some distance. 100 m is 328 feet, given as 300, and 10 m (33
        // feet) is given as 100. 1609.344 m is exactly one mile, so the label is singular.
        assertEquals("1.0 mile", VoiceCuePlanner.distanceLabel(1609.344));
        assertEquals("300 feet", VoiceCuePlanner.distanceLabel(100));
        assertEquals("100 feet", VoiceCuePlanner.distanceLabel(10));
    }

    @Test public void carriesSpokenStageAcrossSameManeuverOnly() {
        NativeRoute.Step old = new NativeRoute.Step(TURN, "turn", 2.35, 48.85, 500);
        NativeRoute.Step moved = new NativeRoute.Step("In 300 meters, " + TURN, "turn", 2.3501, 48.85, 200);
        NativeRoute.Step other = new NativeRoute.Step("Turn right onto Oak Avenue", "turn", 2.35, 48.85, 200);
        VoiceCuePlanner planner = new VoiceCuePlanner();
        planner.next(2, TURN, "turn", 300);
        // The moved step lies 0.0001 degrees, about 7 m, east of the old one, and its text adds a
        // prefix. Even so, the stage spoken on step 2 carries over to the new step 0, while a
        // different instruction at the same point does not carry it.
        planner.carryAcrossReplacement(2, old, 0, moved);
        assertNull(planner.next(0, TURN, "turn", 300));
        planner.carryAcrossReplacement(0, old, 0, other);
        assertEquals("In a quarter mile, turn right onto Oak Avenue",
                planner.next(0, other.instruction, "turn", 300));
    }
}
