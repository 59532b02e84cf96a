/*
 * Allows a background reroute only with no page attached, no ambiguous turn, a request up to 20 s
 * old and a fix up to 10 s old, at most 100 m moved and at most 35 m off the route.
 */
package com.evsavel.prototype;

final class BackgroundRerouteGate {
    private BackgroundRerouteGate() {}

    static boolean canUse(long requestAgeNanos, long fixAgeNanos, double movedMeters,
            double routeOffsetMeters, boolean turnAmbiguous, boolean pageAttached) {
        return !pageAttached && !turnAmbiguous
                && requestAgeNanos >= 0 && requestAgeNanos <= 20_000_000_000L
                && fixAgeNanos >= 0 && fixAgeNanos <= 10_000_000_000L
                && Double.isFinite(movedMeters) && movedMeters <= 100
                && Double.isFinite(routeOffsetMeters) && routeOffsetMeters <= 35;
    }
}
