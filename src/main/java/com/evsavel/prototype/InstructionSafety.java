package com.evsavel.prototype;

import java.util.regex.Pattern;

final class InstructionSafety {
    private InstructionSafety() {}

    private static final Pattern PROHIBITED = Pattern.compile(
            "\\b(?:prohibited|illegal|not\\s+allowed|no\\s+entry|do\\s+not\\s+enter|wrong\\s+way"
                    + "|against\\s+traffic)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * True when the instruction tells the driver to do something forbidden, matched as whole
     * words ignoring case. Example: "Make an illegal U-turn" is prohibited, "Turn left onto Reno
     * Entry Road" is not.
     */
    static boolean isExplicitlyProhibited(String instruction) {
        return PROHIBITED.matcher(instruction).find();
    }
}
