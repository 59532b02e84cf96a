/*
 * Checks that a speed estimated from two fixes is returned only when it is plausible, and that a
 * positive reported speed wins over the estimate.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObservedMotionSpeedTest {
    private static final long SECOND = 1_000_000_000L;

    @Test public void estimatesPlausibleSpeedOnly() {
        // 0.0009 degrees north is about 100 m, giving 20 m/s over 5 s. Covering that distance in 1
        // s, or 200 m in 2 s (both 100 m/s), gives NaN, as do an 11 m move and an accuracy of 20
        // m.
        assertEquals(20, speed(0.0009, 5, 5), 0.1);
        assertTrue(Double.isNaN(speed(0.0009, 5, 1)));
        assertTrue(Double.isNaN(speed(0.0001, 5, 5)));
        assertTrue(Double.isNaN(speed(0.0009, 20, 5)));
        assertTrue(Double.isNaN(speed(0.0018, 5, 2)));
    }

    @Test public void prefersPositiveReportedSpeed() {
        assertEquals(5, ObservedMotionSpeed.preferReported(5, 10), 0);
        assertEquals(10, ObservedMotionSpeed.preferReported(0, 10), 0);
        assertEquals(0, ObservedMotionSpeed.preferReported(Double.NaN, Double.NaN), 0);
        assertEquals(0, ObservedMotionSpeed.preferReported(-1, Double.NaN), 0);
    }

    private static double speed(double northDegrees, double accuracy, long seconds) {
        return ObservedMotionSpeed.estimate(0, 0, accuracy, SECOND, 0, northDegrees, accuracy,
                SECOND + seconds * SECOND);
    }
}
