/*
 * Checks the limits BackgroundRerouteGate puts on adopting a background route answer.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackgroundRerouteGateTest {
    private static final long SECOND = 1_000_000_000L;

    /**
     * The first case sits on every limit at once: 20 s request age, 10 s fix age, 100 m moved and
     * 35 m off the route. Each later case breaks one rule: page attached, ambiguous, 21 s,
     * negative age, 11 s, 101 m, NaN distance moved, or 36 m.
     */
    @Test public void usesFreshCloseUnambiguousRouteWithoutPage() {
        assertTrue(BackgroundRerouteGate.canUse(20 * SECOND, 10 * SECOND, 100, 35, false, false));
        assertFalse(BackgroundRerouteGate.canUse(SECOND, SECOND, 50, 10, false, true));
        assertFalse(BackgroundRerouteGate.canUse(SECOND, SECOND, 50, 10, true, false));
        assertFalse(BackgroundRerouteGate.canUse(21 * SECOND, SECOND, 50, 10, false, false));
        assertFalse(BackgroundRerouteGate.canUse(-1, SECOND, 50, 10, false, false));
        assertFalse(BackgroundRerouteGate.canUse(SECOND, 11 * SECOND, 50, 10, false, false));
        assertFalse(BackgroundRerouteGate.canUse(SECOND, SECOND, 101, 10, false, false));
        assertFalse(BackgroundRerouteGate.canUse(SECOND, SECOND, Double.NaN, 10, false, false));
        assertFalse(BackgroundRerouteGate.canUse(SECOND, SECOND, 50, 36, false, false));
    }
}
