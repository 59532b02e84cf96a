/*
 * Confirms arrival only after a run of fixes near the destination has lasted long enough, and
 * keeps that run in fields between calls. Each observe call does one of three things: it extends
 * the current run, restarts it through start, or clears it through reset when a fix breaks a
 * condition. A run is either speed-based or a position-only fallback, and switching kind restarts
 * it. Fix timestamps must strictly increase, otherwise the state resets.
 */
package com.evsavel.prototype;

final class ArrivalGuard {
    /**
     * 8 s is the minimum span between the first and the latest fix of a run before arrival is
     * reported.
     */
    private static final long DWELL_NANOS = 8_000_000_000L;
    private static final long MAX_FALLBACK_AGE_NANOS = 5_000_000_000L;
    /**
     * A fallback run restarts if consecutive fixes are more than 6 s apart or the run passes 20 s,
     * so scattered old fixes cannot add up to a dwell.
     */
    private static final long MAX_FALLBACK_GAP_NANOS = 6_000_000_000L;
    private static final long MAX_FALLBACK_SPAN_NANOS = 20_000_000_000L;
    private long firstNanos;
    private long lastNanos;
    private int samples;
    private boolean fallback;
    private double firstLon;
    private double firstLat;
    private double lastLon;
    private double lastLat;

    /**
     * Zeroing lastNanos lets the next positive timestamp pass the ordering check, and positions
     * need no clearing because start overwrites them.
     */
    void reset() {
        firstNanos = 0L;
        lastNanos = 0L;
        samples = 0;
        fallback = false;
    }

    // With a speed, two slow fixes near the arrival point spanning the dwell time are required.
    // Without a speed, tightly clustered accurate fresh fixes on the route provide a bounded fallback.
    boolean observe(boolean arrivalActive, double directMeters, double remainingMeters,
            double routeOffsetMeters, double lon, double lat, double accuracyMeters,
            boolean hasSpeed, double speedMetersPerSecond, long fixNanos, long nowNanos) {
        // Gate for both modes: an active arrival within 40 m in a straight line and 80 m along the
        // route, a timestamp newer than the last accepted one, and valid coordinates.
        if (!arrivalActive || !Double.isFinite(directMeters) || !Double.isFinite(remainingMeters)
                || directMeters >= 40 || remainingMeters >= 80
                || fixNanos <= 0 || fixNanos <= lastNanos
                || !Double.isFinite(lon) || !Double.isFinite(lat)
                || Math.abs(lon) > 180 || Math.abs(lat) > 90) {
            reset();
            return false;
        }
        if (hasSpeed) {
            if (!Double.isFinite(speedMetersPerSecond) || speedMetersPerSecond < 0
                    || speedMetersPerSecond >= 2) {
                reset();
                return false;
            }
            // A first fix, or a switch from fallback mode, begins a new speed run, and positions
            // are not compared in this mode.
            if (samples == 0 || fallback) start(fixNanos, lon, lat, false);
            else {
                lastNanos = fixNanos;
                samples += 1;
            }
            // E.g. fixes at 0 s, 3 s and 8 s return true on the third, because 8 − 0 ≥ 8 s.
            return samples >= 2 && fixNanos - firstNanos >= DWELL_NANOS;
        }
        // The fallback is stricter: accuracy up to 10 m, at most 15 m off the route, 20 m direct,
        // 35 m remaining, and the fix no more than 5 s older than nowNanos.
        if (!Double.isFinite(accuracyMeters) || accuracyMeters < 0 || accuracyMeters > 10
                || !Double.isFinite(routeOffsetMeters) || routeOffsetMeters > 15
                || routeOffsetMeters < 0 || directMeters > 20 || remainingMeters > 35
                || nowNanos < fixNanos || nowNanos - fixNanos > MAX_FALLBACK_AGE_NANOS) {
            reset();
            return false;
        }
        // The first fallback fix only seeds the run, so it never confirms arrival on its own.
        if (samples == 0 || !fallback) {
            start(fixNanos, lon, lat, true);
            return false;
        }
        long gap = fixNanos - lastNanos;
        long span = fixNanos - firstNanos;
        // Drift of more than 10 m from either the first or the previous fix restarts the run at
        // this fix instead of clearing it.
        if (gap > MAX_FALLBACK_GAP_NANOS || span > MAX_FALLBACK_SPAN_NANOS
                || meters(firstLon, firstLat, lon, lat) > 10
                || meters(lastLon, lastLat, lon, lat) > 10) {
            start(fixNanos, lon, lat, true);
            return false;
        }
        lastNanos = fixNanos;
        lastLon = lon;
        lastLat = lat;
        samples += 1;
        // Needs four fixes spanning 8 s; e.g. fixes at 0, 3, 6 and 9 s give four samples and a 9 s
        // span, so the call returns true.
        return samples >= 4 && span >= DWELL_NANOS;
    }

    private void start(long fixNanos, double lon, double lat, boolean positionFallback) {
        firstNanos = fixNanos;
        lastNanos = fixNanos;
        samples = 1;
        fallback = positionFallback;
        firstLon = lastLon = lon;
        firstLat = lastLat = lat;
    }

    /**
     * Haversine distance on a 6,371 km sphere; min(1, …) stops rounding from pushing asin outside
     * its domain.
     */
    private static double meters(double lonA, double latA, double lonB, double latB) {
        double dLat = Math.toRadians(latB - latA);
        double dLon = Math.toRadians(lonB - lonA);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latA))
                * Math.cos(Math.toRadians(latB)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
