/*
 * Accepts an origin equal to the https-prefixed configured value, either exactly or with one
 * trailing slash appended.
 */
package com.evsavel.prototype;

final class TrustedGeoOrigin {
    private TrustedGeoOrigin() {}

    static boolean allows(String configuredPrefix, String origin) {
        return configuredPrefix != null
                && configuredPrefix.startsWith("https://")
                && origin != null
                && (configuredPrefix.equals(origin) || (configuredPrefix + "/").equals(origin));
    }
}
