/*
 * Plans spoken navigation cues for route steps so that each step speaks at most once per distance
 * band. next() maps the remaining distance to a stage from 0 (far) to 4 (within 25 m) and gets its
 * text from preview(). It then records the step, stage, normalized instruction and type, so a
 * repeat or a farther stage on the same step stays silent. carryAcrossReplacement() keeps that
 * record when a rerouted step matches the one last spoken; reset() clears it.
 */
package com.evsavel.prototype;

import java.util.Locale;

final class VoiceCuePlanner {
    /**
     * The -1 values mean nothing has been spoken yet, so any stage from 0 to 4 is accepted.
     */
    private int lastStep = -1;
    private int lastStage = -1;
    private String lastInstruction = null;
    private String lastType = null;

    void reset() {
        lastStep = -1;
        lastStage = -1;
        lastInstruction = null;
        lastType = null;
    }

    void carryAcrossReplacement(int oldStepIndex, NativeRoute.Step oldStep,
                                int newStepIndex, NativeRoute.Step newStep) {
        // The record carries over only if it belongs to the old step: the same index, the same
        // type and the same normalized wording.
        if (lastStep != oldStepIndex || lastStage < 0 || oldStep == null || newStep == null
                || !oldStep.type.equals(lastType) || !normalized(oldStep.instruction).equals(lastInstruction)) {
            reset();
            return;
        }
        double anchorMovement = NativeRoute.meters(
                new double[]{oldStep.lon, oldStep.lat},
                new double[]{newStep.lon, newStep.lat});
        // A replacement must keep its type and its wording (distance phrases aside), and its
        // anchor may move at most 15 m. Only the index is updated, so stages already spoken are
        // not repeated.
        if (!oldStep.type.equals(newStep.type)
                || !normalized(oldStep.instruction).equals(normalized(newStep.instruction))
                || anchorMovement > 15.0) {
            reset();
            return;
        }
        lastStep = newStepIndex;
    }

    private static String normalized(String instruction) {
        return action(instruction).toLowerCase(Locale.US);
    }

    /**
     * Trims, drops trailing periods or exclamation marks, then removes a leading or trailing
     * distance phrase, e.g. "In 500 feet, turn left." becomes "turn left".
     */
    private static String action(String instruction) {
        return instruction.trim()
                .replaceAll("[.!]+$", "")
                .replaceFirst("(?i)^in\\s+[\\d,.]+\\s*(?:kilometers?|meters?|miles?|feet|ft|mi|km|m)\\b,?\\s*", "")
                .replaceFirst("(?i),?\\s+in\\s+[\\d,.]+\\s*(?:kilometers?|meters?|miles?|feet|ft|mi|km|m)$", "")
                .trim();
    }

    String next(int stepIndex, String instruction, String type, double distance) {
        if (stepIndex < 0) return null;
        int stage = stage(distance);
        if (stage < 0) return null;
        String text = preview(instruction, type, distance);
        if (text == null) return null;
        // At zero distance only the arrival cue is spoken. Other steps record nothing there, as
        // their position is not settled yet and their real cues are still to come.
        if (distance == 0.0 && !"arrive".equals(type)) return null;
        // A new step index always speaks, because lastStep differs.
        if (stepIndex == lastStep && stage <= lastStage) return null;
        lastStep = stepIndex;
        lastStage = stage;
        lastInstruction = normalized(instruction);
        lastType = type;
        return text;
    }

    // Builds the spoken text for a step at the given distance without changing any state.
    static String preview(String instruction, String type, double distance) {
        int stage = stage(distance);
        if (stage < 0 || instruction == null || instruction.trim().isEmpty()) return null;
        String tip = action(instruction);
        if (tip.isEmpty()) return null;

        // Callers of preview get this placeholder at zero distance, while next discards it.
        if (distance == 0.0 && !"arrive".equals(type)) {
            return "Checking route position";
        }
        if ("arrive".equals(type)) {
            if (stage == 4) return "Approaching your destination";
            // Stage 1 spans 402.336–804.672 m. From 627.644 m upward the fixed phrase is used;
            // below that, the measured label is used.
            if (stage == 1 && distance >= 627.644) return "Destination in half a mile";
            if (stage == 2 && distance >= 273.588) return "Destination in a quarter mile";
            return stage == 0
                    ? "Continue for " + distanceLabel(distance) + " toward your destination"
                    : "Destination in " + distanceLabel(distance);
        }
        if (stage == 4) return tip.substring(0, 1).toUpperCase(Locale.US) + tip.substring(1);

        // Non-maneuver steps and far-off cues are phrased as a continuation.
        String maneuver = tip.replaceFirst("(?i)^at the next intersection,?\\s*", "").trim();
        if (maneuver.isEmpty()) maneuver = tip;
        // Lowercased because the maneuver follows a comma or "then".
        maneuver = maneuver.substring(0, 1).toLowerCase(Locale.US) + maneuver.substring(1);
        // Instructions like "Head north" are not actionable, so at 1000 m they become "Continue on
        // route for 0.6 miles, then head north".
        boolean actionable = tip.matches("(?i)^(turn|keep|take|merge|exit|bear|make|at the).*");
        if (!actionable || stage == 0) {
            return "Continue on route for " + distanceLabel(distance) + ", then " + maneuver;
        }
        if (stage == 1 && distance >= 627.644) return "In half a mile, " + maneuver;
        if (stage == 2 && distance >= 273.588) return "In a quarter mile, " + maneuver;
        return "In " + distanceLabel(distance) + ", " + maneuver;
    }

    private static int stage(double distance) {
        // NaN, infinite or negative distances yield -1, which makes next and preview return null.
        if (!Double.isFinite(distance) || distance < 0.0) return -1;
        if (distance <= 25.0) return 4;
        if (distance <= 70.0) return 3;
        if (distance <= 402.336) return 2;
        if (distance <= 804.672) return 1;
        return 0;
    }

    static String distanceLabel(double distance) {
        if (distance >= 321.869) {
            // Rounds to one decimal, e.g. 1609 m gives 9.998 tenths, which rounds to "1.0 mile".
            double miles = Math.round((distance / 1609.344) * 10.0) / 10.0;
            return String.format(Locale.US, "%.1f %s", miles, miles == 1.0 ? "mile" : "miles");
        }
        // Rounds to the nearest 100 feet with a floor of 100, e.g. 50 m is 164 ft, giving "200
        // feet", and 10 m gives "100 feet".
        long feet = Math.max(100L, Math.round(distance / 0.3048 / 100.0) * 100L);
        return feet + " feet";
    }
}
