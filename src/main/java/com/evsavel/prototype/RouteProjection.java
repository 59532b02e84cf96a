/*
 * Projects a position onto the nearest point of a polyline, reporting the distance in meters, the
 * along-route meters read from cumulative, and whether another stretch lies nearly as close but
 * far along the route. Both passes use a flat local approximation centered on the position.
 */
package com.evsavel.prototype;

final class RouteProjection {
    static Result project(double[][] geometry, double[] cumulative, double[] position, double accuracyM) {
        double metersPerLon = 111_320 * Math.cos(Math.toRadians(position[1])), metersPerLat = 111_320;
        double best = Double.POSITIVE_INFINITY, bestAlong = 0;
        for (int index = 1; index < geometry.length; index++) {
            double[] a = geometry[index - 1], b = geometry[index];
            double ax = (a[0] - position[0]) * metersPerLon, ay = (a[1] - position[1]) * metersPerLat;
            double bx = (b[0] - a[0]) * metersPerLon, by = (b[1] - a[1]) * metersPerLat;
            // The fraction is clamped to the segment, and the 1e-9 term keeps a zero-length
            // segment from dividing by zero.
            double fraction = Math.max(0, Math.min(1, -(ax * bx + ay * by) / (bx * bx + by * by + 1e-9)));
            double distance = Math.hypot(ax + bx * fraction, ay + by * fraction);
            if (distance < best) {
                best = distance;
                bestAlong = cumulative[index - 1] + (cumulative[index] - cumulative[index - 1]) * fraction;
            }
        }
        // Slack is 1.5 times accuracy held between 12 and 60 m, so 5 m gives 12 m and 50 m gives
        // 60 m. A segment within that slack of the best distance but more than 120 m away along
        // the route marks the result ambiguous.
        double slack = Math.max(12, Math.min(60, accuracyM * 1.5));
        for (int index = 1; index < geometry.length; index++) {
            double[] a = geometry[index - 1], b = geometry[index];
            double ax = (a[0] - position[0]) * metersPerLon, ay = (a[1] - position[1]) * metersPerLat;
            double bx = (b[0] - a[0]) * metersPerLon, by = (b[1] - a[1]) * metersPerLat;
            double fraction = Math.max(0, Math.min(1, -(ax * bx + ay * by) / (bx * bx + by * by + 1e-9)));
            double distance = Math.hypot(ax + bx * fraction, ay + by * fraction);
            double along = cumulative[index - 1] + (cumulative[index] - cumulative[index - 1]) * fraction;
            if (distance <= best + slack && Math.abs(along - bestAlong) > 120) return new Result(best, bestAlong, true);
        }
        return new Result(best, bestAlong, false);
    }

    static final class Result {
        final double distance, along;
        final boolean ambiguous;
        Result(double distance, double along, boolean ambiguous) {
            this.distance = distance; this.along = along; this.ambiguous = ambiguous;
        }
    }
}
