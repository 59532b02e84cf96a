/*
 * Flags a candidate route whose start heads against the vehicle's current heading. Both checks
 * apply only with a heading from 0 to 359 and a route starting within 30 m of the origin;
 * opposesMovement compares bearings at a point 40 m along the route, while earlyBacktracking looks
 * for route points falling behind the vehicle within the first 300 m.
 */
package com.evsavel.prototype;

final class RouteDirectionGuard {
    private RouteDirectionGuard() {}

    static boolean opposesMovement(double[] origin, double[][] geometry, Integer headingDegrees) {
        if (headingDegrees == null || headingDegrees < 0 || headingDegrees > 359
                || geometry.length < 2 || NativeRoute.meters(origin, geometry[0]) > 30) return false;
        // Walks 40 m along the polyline and interpolates the probe linearly in degrees; a route
        // shorter than that returns false.
        double remaining = 40;
        for (int index = 1; index < geometry.length; index++) {
            double[] previous = geometry[index - 1], current = geometry[index];
            double segment = NativeRoute.meters(previous, current);
            if (!Double.isFinite(segment)) return false;
            if (remaining <= segment) {
                double fraction = remaining / Math.max(segment, 1);
                double[] probe = { previous[0] + (current[0] - previous[0]) * fraction,
                        previous[1] + (current[1] - previous[1]) * fraction };
                if (NativeRoute.meters(origin, probe) < 25) return false;
                double route = bearing(origin, probe);
                // Wraps the difference into [-180, 180): heading 10 with a route bearing of 200
                // gives 730 % 360 - 180 = -170, and 170 >= 150 flags it.
                return Math.abs((route - headingDegrees + 540) % 360 - 180) >= 150;
            }
            remaining -= segment;
        }
        return false;
    }

    // Projects route points onto the heading: positive values lie ahead of
    // the vehicle, negative values behind it.
    static boolean earlyBacktracking(
            double[] origin, double[][] geometry, Integer headingDegrees) {
        if (headingDegrees == null || headingDegrees < 0 || headingDegrees > 359
                || geometry.length < 2 || NativeRoute.meters(origin, geometry[0]) > 30) return false;
        double heading = Math.toRadians(headingDegrees);
        double east = Math.sin(heading), north = Math.cos(heading);
        double metersPerLon = 111_320 * Math.cos(Math.toRadians(origin[1]));
        double metersPerLat = 111_320, traversed = 0;
        // Only segment end points, or the point where the 300 m budget runs out, are tested;
        // zero-length segments are skipped.
        for (int index = 1; index < geometry.length && traversed < 300; index++) {
            double[] previous = geometry[index - 1], current = geometry[index];
            double segment = NativeRoute.meters(previous, current);
            if (!Double.isFinite(segment) || segment <= 0) continue;
            double available = Math.min(1, (300 - traversed) / segment);
            double[] probe = { previous[0] + (current[0] - previous[0]) * available,
                    previous[1] + (current[1] - previous[1]) * available };
            double forward = ((probe[0] - origin[0]) * metersPerLon * east)
                    + ((probe[1] - origin[1]) * metersPerLat * north);
            double probeDistance = traversed + segment * available;
            // With a due-north heading, a probe 0.0005 degrees south has forward of about -55.7 m,
            // which is flagged once the probe is at least 60 m along the route.
            if (probeDistance >= 60 && forward < -35) return true;
            traversed += segment;
        }
        return false;
    }

    /**
     * Initial great-circle bearing from origin to destination in degrees, clockwise from north and
     * normalized to [0, 360).
     */
    private static double bearing(double[] origin, double[] destination) {
        double a = Math.toRadians(origin[1]), b = Math.toRadians(destination[1]);
        double d = Math.toRadians(destination[0] - origin[0]);
        double bearing = Math.atan2(Math.sin(d) * Math.cos(b), Math.cos(a) * Math.sin(b)
                - Math.sin(a) * Math.cos(b) * Math.cos(d));
        return (Math.toDegrees(bearing) + 360) % 360;
    }
}
