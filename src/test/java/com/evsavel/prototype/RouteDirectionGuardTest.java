/*
 * Checks RouteDirectionGuard against a 100 m route leg that runs due north from the origin.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteDirectionGuardTest {
    private static final double[] ORIGIN = {0, 0};
    private static final double[][] NORTH = {{0, 0}, {0, 0.0009}};

    @Test public void opposesHeadingAwayFromRoute() {
        // Heading 180 is due south, against the leg. A null heading is not counted, and neither is
        // a point 55 m south of the origin, before the leg starts.
        assertTrue(RouteDirectionGuard.opposesMovement(ORIGIN, NORTH, 180));
        assertFalse(RouteDirectionGuard.opposesMovement(ORIGIN, NORTH, 0));
        assertFalse(RouteDirectionGuard.opposesMovement(ORIGIN, NORTH, null));
        assertFalse(RouteDirectionGuard.opposesMovement(new double[] {0, -0.0005}, NORTH, 180));
    }

    @Test public void flagsEarlyBacktracking() {
        double[][] back = {{0, 0}, {0, 0.0009}, {0, -0.0009}};
        // The third point turns back 200 m south, past the start.
        assertTrue(RouteDirectionGuard.earlyBacktracking(ORIGIN, back, 0));
        assertFalse(RouteDirectionGuard.earlyBacktracking(ORIGIN, NORTH, 0));
    }
}
