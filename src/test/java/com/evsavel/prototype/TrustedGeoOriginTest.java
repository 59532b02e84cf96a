/*
 * Checks TrustedGeoOrigin.allows against one configured https origin.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrustedGeoOriginTest {
    @Test public void allowsExactHttpsOriginOnly() {
        assertTrue(TrustedGeoOrigin.allows("https://app.example", "https://app.example"));
        assertTrue(TrustedGeoOrigin.allows("https://app.example", "https://app.example/"));
        // A longer host that shares the prefix, an http pair and a null candidate are all refused,
        // but a trailing slash on the candidate is accepted.
        assertFalse(TrustedGeoOrigin.allows("https://app.example", "https://app.example.evil/"));
        assertFalse(TrustedGeoOrigin.allows("http://app.example", "http://app.example"));
        assertFalse(TrustedGeoOrigin.allows("https://app.example", null));
    }
}
