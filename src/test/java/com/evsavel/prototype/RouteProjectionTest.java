/*
 * Checks that RouteProjection.project gives the distance off and the distance along a line, and
 * that it flags a point fitting two parts of the route.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RouteProjectionTest {
    @Test public void projectsOntoSimpleLine() {
        double[][] line = {{0, 0}, {0.01, 0}};
        RouteProjection.Result result = RouteProjection.project(
                line, cumulative(line), new double[] {0.005, 0.0009}, 5);
        // 0.0009 degrees of latitude is about 100 m off the line, and halfway along a 0.01-degree
        // line at the equator is about 556 m.
        assertEquals(100.2, result.distance, 0.5);
        assertEquals(556, result.along, 1);
        assertFalse(result.ambiguous);
    }

    @Test public void flagsRoutePassingSamePointTwice() {
        // The outbound and return legs lie 0.0001 degrees, about 11 m, apart. The point sits
        // midway, about 5.6 m from each, with an accuracy of 5.
        double[][] outAndBack = {{0, 0}, {0.01, 0}, {0.01, 0.0001}, {0, 0.0001}};
        RouteProjection.Result result = RouteProjection.project(
                outAndBack, cumulative(outAndBack), new double[] {0.005, 0.00005}, 5);
        assertTrue(result.ambiguous);
    }

    private static double[] cumulative(double[][] geometry) {
        double[] cumulative = new double[geometry.length];
        for (int i = 1; i < geometry.length; i++) {
            cumulative[i] = cumulative[i - 1] + NativeRoute.meters(geometry[i - 1], geometry[i]);
        }
        return cumulative;
    }
}
