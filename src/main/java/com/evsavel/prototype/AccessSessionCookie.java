/*
 * Decides whether Access session cookies may travel with API requests and builds the cookie header
 * to send. sameOrigin requires both URLs to be https on the same host with no explicit port or
 * user info. select picks the authorization, binding and session cookies from a cookie header in a
 * fixed order.
 */
package com.evsavel.prototype;

import java.net.URI;

final class AccessSessionCookie {
    private AccessSessionCookie() {}

    static boolean sameOrigin(String siteUrl, String apiUrl) {
        try {
            URI site = new URI(siteUrl);
            URI api = new URI(apiUrl);
            // Any written port, even 443, fails the check because getPort returns -1 only when no
            // port appears in the URL.
            return "https".equalsIgnoreCase(site.getScheme())
                    && "https".equalsIgnoreCase(api.getScheme())
                    && site.getHost() != null
                    && site.getHost().equalsIgnoreCase(api.getHost())
                    && site.getPort() == -1 && api.getPort() == -1
                    && site.getRawUserInfo() == null && api.getRawUserInfo() == null;
        } catch (Exception exception) {
            // A URL that cannot be parsed counts as a different origin.
            return false;
        }
    }

    static String select(String header) {
        if (header == null) return null;
        String access = null, binding = null, session = null;
        for (String raw : header.split(";")) {
            String cookie = raw.trim();
            int split = cookie.indexOf('=');
            // Skips entries with no '=' and entries whose name is empty (a leading '=').
            if (split < 1) continue;
            String name = cookie.substring(0, split);
            String value = cookie.substring(split + 1);
            // Keeps only values of 1 to 8192 characters from this set, so spaces, quotes and
            // commas never reach the outgoing header.
            if (!value.isEmpty() && value.length() <= 8192 && value.matches("[A-Za-z0-9._~+/%=:-]+")) {
                // The first valid cookie of each name wins and later duplicates are ignored.
                if ("CF_Authorization".equals(name) && access == null) access = cookie;
                else if ("CF_Binding".equals(name) && binding == null) binding = cookie;
                else if ("CF_AppSession".equals(name) && session == null) session = cookie;
            }
        }
        // Returns nothing without an authorization cookie; e.g. 'a=1; CF_Binding=x;
        // CF_Authorization=y' yields 'CF_Authorization=y; CF_Binding=x'.
        return access == null ? null : access +
                (binding == null ? "" : "; " + binding) +
                (session == null ? "" : "; " + session);
    }
}
