/*
 * Checks TrustedAuthOrigin.allows, which takes a configured access origin and a URL and accepts
 * only that exact origin.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrustedAuthOriginTest {
    private static final String ACCESS = "https://team.cloudflareaccess.com";

    @Test public void allowsOnlyConfiguredAccessOrigin() {
        // A trailing slash on the configured value is accepted. An empty value, a path, plain
        // http, the bare parent domain or a host outside the access domain is refused, and the URL
        // must match the configured scheme, host and default port.
        assertTrue(TrustedAuthOrigin.allows(ACCESS + "/", ACCESS + "/cdn-cgi/access/login"));
        assertFalse(TrustedAuthOrigin.allows("", ACCESS + "/login"));
        assertFalse(TrustedAuthOrigin.allows("http://team.cloudflareaccess.com", "http://team.cloudflareaccess.com/"));
        assertFalse(TrustedAuthOrigin.allows("https://cloudflareaccess.com", "https://cloudflareaccess.com/"));
        assertFalse(TrustedAuthOrigin.allows("https://team.example.com", "https://team.example.com/"));
        assertFalse(TrustedAuthOrigin.allows(ACCESS + "/login", ACCESS + "/login"));
        assertFalse(TrustedAuthOrigin.allows(ACCESS, "https://team.cloudflareaccess.com:444/"));
        assertFalse(TrustedAuthOrigin.allows(ACCESS, "http://team.cloudflareaccess.com/"));
        assertFalse(TrustedAuthOrigin.allows(ACCESS, "https://other.cloudflareaccess.com/"));
    }
}
