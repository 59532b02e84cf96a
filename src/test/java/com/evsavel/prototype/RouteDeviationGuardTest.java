/*
 * Checks which combinations of distance from the route and fix accuracy make
 * RouteDeviationGuard.offRoute flag a deviation.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteDeviationGuardTest {
    /**
     * At accuracy 5, 61 m is flagged on its own, while 40 m is flagged only with the third
     * argument at 10. Accuracy 20, a NaN distance and a negative accuracy are not flagged.
     */
    @Test public void flagsFarOrMovingDeviationOnly() {
        assertTrue(RouteDeviationGuard.offRoute(61, 5, 0));
        assertFalse(RouteDeviationGuard.offRoute(40, 5, 0));
        assertTrue(RouteDeviationGuard.offRoute(40, 5, 10));
        assertFalse(RouteDeviationGuard.offRoute(40, 20, 10));
        assertFalse(RouteDeviationGuard.offRoute(Double.NaN, 5, 10));
        assertFalse(RouteDeviationGuard.offRoute(70, -1, 0));
    }
}
