package com.evsavel.prototype;

final class RouteDeviationGuard {
    private RouteDeviationGuard() {}

    /**
     * Invalid input never counts as off-route. Beyond 60 m always does.
     */
    static boolean offRoute(
            double distanceMeters, double accuracyMeters, double observedSpeedMetersPerSecond) {
        if (!Double.isFinite(distanceMeters) || distanceMeters < 0
                || !Double.isFinite(accuracyMeters) || accuracyMeters < 0) return false;
        if (distanceMeters > 60) return true;
        // A closer threshold applies only while moving with a precise fix, so
        // stationary noise is not treated as a deviation.
        return Double.isFinite(observedSpeedMetersPerSecond)
                && observedSpeedMetersPerSecond >= 4
                && accuracyMeters <= 15
                && distanceMeters > Math.max(30, accuracyMeters * 3);
    }
}
