/*
 * Accepts a candidate URL only when the configured value is a bare https origin on a subdomain of
 * cloudflareaccess.com, and the candidate uses https with no explicit port or user info and the
 * same host ignoring case. Any parse exception yields false.
 */
package com.evsavel.prototype;

import java.net.URI;
import java.util.Locale;

final class TrustedAuthOrigin {
    private TrustedAuthOrigin() {}

    static boolean allows(String configured, String candidate) {
        if (configured == null || configured.isBlank() || candidate == null) return false;
        try {
            URI configuredUri = new URI(configured);
            URI candidateUri = new URI(candidate);
            String host = configuredUri.getHost();
            // The length check rejects the bare suffix: ".cloudflareaccess.com" ends with itself
            // but is one character shorter than the x-prefixed minimum.
            if (host == null
                    || !host.toLowerCase(Locale.US).endsWith(".cloudflareaccess.com")
                    || host.length() < "x.cloudflareaccess.com".length()) return false;
            if (!"https".equalsIgnoreCase(configuredUri.getScheme())
                    || configuredUri.getPort() != -1 || configuredUri.getRawUserInfo() != null
                    || (configuredUri.getRawPath() != null && !configuredUri.getRawPath().isEmpty()
                            && !"/".equals(configuredUri.getRawPath()))
                    || configuredUri.getRawQuery() != null || configuredUri.getRawFragment() != null) {
                return false;
            }
            // The candidate's path and query are not compared.
            return "https".equalsIgnoreCase(candidateUri.getScheme())
                    && candidateUri.getPort() == -1 && candidateUri.getRawUserInfo() == null
                    && host.equalsIgnoreCase(candidateUri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }
}
