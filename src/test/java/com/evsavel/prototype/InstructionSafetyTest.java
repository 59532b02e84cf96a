/*
 * Checks that prohibited phrases match only as whole words in any case.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InstructionSafetyTest {
    @Test public void flagsProhibitedWordsOnlyAsWholeWords() {
        assertTrue(InstructionSafety.isExplicitlyProhibited("Make an illegal U-turn"));
        assertTrue(InstructionSafety.isExplicitlyProhibited("DO NOT ENTER"));
        // "Entry" alone is not "no entry", so a street name is not flagged.
        assertFalse(InstructionSafety.isExplicitlyProhibited("Turn left onto Reno Entry Road"));
        assertFalse(InstructionSafety.isExplicitlyProhibited("Turn right onto Main Street"));
    }
}
