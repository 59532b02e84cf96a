/*
 * Feeds ArrivalGuard with last-step fixes at one spot and checks when it reports arrival; seconds
 * are turned into nanoseconds.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrivalGuardTest {
    private static final long SECOND = 1_000_000_000L;

    /**
     * Slow 1 m/s fixes 10 m out arrive at second 9, eight seconds after the run began, but not at
     * second 5.
     */
    @Test public void slowFixesArriveAfterDwell() {
        ArrivalGuard guard = new ArrivalGuard();
        assertFalse(withSpeed(guard, 10, 1, 1));
        assertFalse(withSpeed(guard, 10, 1, 5));
        assertTrue(withSpeed(guard, 10, 1, 9));
    }

    /**
     * The 5 m/s fix at second 5 restarts the run, so second 9 is too soon; the fix 40 m out at
     * second 13 restarts it again, and second 17 is still too soon.
     */
    @Test public void fastOrDistantFixClearsRun() {
        ArrivalGuard guard = new ArrivalGuard();
        assertFalse(withSpeed(guard, 10, 1, 1));
        assertFalse(withSpeed(guard, 10, 5, 5));
        assertFalse(withSpeed(guard, 10, 1, 9));
        assertFalse(withSpeed(guard, 40, 1, 13));
        assertFalse(withSpeed(guard, 10, 1, 17));
    }

    /**
     * Without a reported speed, the fourth fix three seconds apart arrives. After reset, the 7 s
     * gap from 11 to 18 keeps the same count from arriving by second 24.
     */
    @Test public void fallbackNeedsFourClusteredFixes() {
        ArrivalGuard guard = new ArrivalGuard();
        assertFalse(withoutSpeed(guard, 1));
        assertFalse(withoutSpeed(guard, 4));
        assertFalse(withoutSpeed(guard, 7));
        assertTrue(withoutSpeed(guard, 10));
        guard.reset();
        assertFalse(withoutSpeed(guard, 11));
        assertFalse(withoutSpeed(guard, 18));
        assertFalse(withoutSpeed(guard, 21));
        assertFalse(withoutSpeed(guard, 24));
    }

    /**
     * Straight-line and along-route distance are both direct; the fix is 2 m off the route with 5
     * m accuracy and as new as now.
     */
    private static boolean withSpeed(ArrivalGuard guard, double direct, double speed, long second) {
        return guard.observe(true, direct, direct, 2, 2.35, 48.85, 5, true, speed,
                second * SECOND, second * SECOND);
    }

    /**
     * Each fix is 5 m from the end and one second older than now.
     */
    private static boolean withoutSpeed(ArrivalGuard guard, long second) {
        return guard.observe(true, 5, 5, 2, 2.35, 48.85, 5, false, Double.NaN,
                second * SECOND, second * SECOND + SECOND);
    }
}
