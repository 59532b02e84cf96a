/*
 * Estimates ground speed in m/s from two location fixes and returns NaN whenever the fixes are too
 * imprecise, too close in time or space, or imply an implausible speed; preferReported then picks
 * a positive reported speed first, then a finite estimate, otherwise zero.
 */
package com.evsavel.prototype;

final class ObservedMotionSpeed {
    private ObservedMotionSpeed() {}

    static double estimate(
            double previousLongitude, double previousLatitude, double previousAccuracyMeters, long previousNanos,
            double longitude, double latitude, double accuracyMeters, long nanos) {
        if (!Double.isFinite(previousLongitude) || !Double.isFinite(previousLatitude)
                || !Double.isFinite(longitude) || !Double.isFinite(latitude)
                || Math.abs(previousLongitude) > 180 || Math.abs(longitude) > 180
                || Math.abs(previousLatitude) > 90 || Math.abs(latitude) > 90
                || !Double.isFinite(previousAccuracyMeters) || !Double.isFinite(accuracyMeters)
                || previousAccuracyMeters < 0 || accuracyMeters < 0
                || previousAccuracyMeters > 15 || accuracyMeters > 15) return Double.NaN;
        double seconds = (nanos - previousNanos) / 1_000_000_000d;
        if (previousNanos <= 0 || !Double.isFinite(seconds) || seconds < 2 || seconds > 20) return Double.NaN;
        double meters = NativeRoute.meters(
                new double[] { previousLongitude, previousLatitude },
                new double[] { longitude, latitude });
        // Movement must exceed both 25 m and the summed accuracies. For example, 30 m with 10 m
        // accuracies passes the 25 m floor, but 30 m over 10 s is 3 m/s, below the 4 m/s floor, so
        // the result is NaN.
        if (meters < Math.max(25d, previousAccuracyMeters + accuracyMeters)) return Double.NaN;
        double speed = meters / seconds;
        return speed >= 4 && speed <= 40 ? speed : Double.NaN;
    }

    static double preferReported(double reported, double observed) {
        if (Double.isFinite(reported) && reported > 0) return reported;
        if (Double.isFinite(observed)) return observed;
        return Double.isFinite(reported) && reported >= 0 ? reported : 0;
    }
}
