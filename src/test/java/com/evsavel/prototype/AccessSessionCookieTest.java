/*
 * Checks the origin test that MainActivity uses to keep navigation, and the choice of cookies sent
 * with the access session.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AccessSessionCookieTest {
    /**
     * Matching needs https, the same host in any case, the default port and no user info; a URL
     * that does not parse also fails.
     */
    @Test public void sameOriginNeedsHttpsSameHostDefaultPort() {
        assertTrue(AccessSessionCookie.sameOrigin("https://app.example", "https://APP.example/api"));
        assertFalse(AccessSessionCookie.sameOrigin("https://app.example", "http://app.example/api"));
        assertFalse(AccessSessionCookie.sameOrigin("https://app.example", "https://app.example:8443/api"));
        assertFalse(AccessSessionCookie.sameOrigin("https://app.example", "https://user@app.example/api"));
        assertFalse(AccessSessionCookie.sameOrigin("https://app.example", "https://api.example/api"));
        assertFalse(AccessSessionCookie.sameOrigin("https://app.example", "https://app example"));
    }

    /**
     * The access cookie comes first, followed by the first of each companion (b1, not b2), and
     * other cookies are dropped. A missing access cookie, a value with a space or null input gives
     * null.
     */
    @Test public void selectsAccessCookieWithFirstCompanions() {
        assertEquals("CF_Authorization=tok; CF_Binding=b1; CF_AppSession=s1", AccessSessionCookie.select(
                "a=b; CF_Binding=b1; CF_Authorization=tok; CF_Binding=b2; CF_AppSession=s1"));
        assertNull(AccessSessionCookie.select("CF_Binding=b1; CF_AppSession=s1"));
        assertNull(AccessSessionCookie.select("CF_Authorization=a b"));
        assertNull(AccessSessionCookie.select(null));
    }
}
