/*
 * Turns shared text, geo: and google.navigation: URIs, and map web links into a Destination that
 * holds a label, a point, a URL still to be resolved, or a mix of these. fromUri dispatches on the
 * scheme, while fromSharedText scans the text for links before falling back to the whole text as a
 * label. Map links are read from query parameters, from /maps/place, /maps/dir and /maps/search
 * path segments, and from embedded coordinates. fromQueryString, coordsFrom and param are shared
 * across these paths, and labels pass through clean.
 */
package com.evsavel.prototype;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Pure destination parsing for shared text and navigation intents.
final class DestinationIntent {
    private DestinationIntent() {}

    /**
     * Any field may be null, and isEmpty is true only with no non-empty label, no complete point
     * and no resolve URL.
     */
    static final class Destination {
        final String text; final Double lat; final Double lon; final String resolveUrl;
        Destination(String text, Double lat, Double lon, String resolveUrl) {
            this.text = text; this.lat = lat; this.lon = lon; this.resolveUrl = resolveUrl;
        }
        boolean hasPoint() { return lat != null && lon != null; }
        boolean isEmpty() {
            return (text == null || text.isEmpty()) && !hasPoint() && resolveUrl == null;
        }
    }

    /**
     * Matches 'lat, lon' with an optional parenthesised label, e.g. '48.85, 2.35 (Paris)';
     * latitude allows two integer digits and longitude three.
     */
    private static final Pattern COORDS = Pattern.compile(
            "^\\s*(-?\\d{1,2}(?:\\.\\d+)?)\\s*,\\s*(-?\\d{1,3}(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*$");
    /**
     * Viewport centre written after '@' in map URLs, where decimals are required.
     */
    private static final Pattern AT_COORDS = Pattern.compile(
            "@(-?\\d{1,2}\\.\\d+),(-?\\d{1,3}\\.\\d+)");
    /**
     * Place coordinates in map URL data as '!3d<lat>!4d<lon>', which are preferred over the
     * viewport.
     */
    private static final Pattern DATA_COORDS = Pattern.compile(
            "!3d(-?\\d{1,2}\\.\\d+)!4d(-?\\d{1,3}\\.\\d+)");
    private static final Pattern URL_IN_TEXT = Pattern.compile("https?://[^\\s]+",
            Pattern.CASE_INSENSITIVE);

    static Destination fromUri(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        String lower = value.toLowerCase(Locale.US);
        // The scheme is tested on the lowercased copy, but the original is sliced so labels keep
        // their case.
        if (lower.startsWith("geo:")) return fromGeo(value.substring(4));
        if (lower.startsWith("google.navigation:")) {
            return fromQueryString(value.substring("google.navigation:".length()), "q", "ll", "daddr");
        }
        if (lower.startsWith("http://") || lower.startsWith("https://")) return fromMapsUrl(value);
        return null; // Other schemes are not handled.
    }

    static Destination fromSharedText(String subject, String text) {
        String trimmed = text == null ? "" : text.trim();
        Matcher url = URL_IN_TEXT.matcher(trimmed);
        while (url.find()) {
            Destination parsed = fromMapsUrl(url.group());
            if (parsed != null && !parsed.isEmpty()) {
                // A link that yields a label or a point is returned as is; only a bare shortlink
                // falls through and takes its label from the surrounding text, then the subject.
                if (parsed.text != null || parsed.hasPoint() || parsed.resolveUrl == null) return parsed;
                String labeled = clean(trimmed.replace(url.group(), " "));
                return new Destination(labeled.isEmpty() ? clean(subject) : labeled, null, null,
                        parsed.resolveUrl);
            }
        }
        String label = clean(trimmed);
        if (label.isEmpty()) label = clean(subject);
        if (label.isEmpty()) return null;
        // Plain text that is itself a coordinate pair becomes a point.
        Destination coords = coordsFrom(label);
        return coords != null ? coords : new Destination(label, null, null, null);
    }

    static Destination fromGeo(String value) {
        int split = value.indexOf('?');
        String point = split >= 0 ? value.substring(0, split) : value;
        String query = split >= 0 ? value.substring(split + 1) : null;
        String label = query == null ? null : param(query, "q");
        // A q label takes priority: coordinates inside it win, otherwise it is paired with the
        // path point unless that point is 0,0 or cannot be parsed.
        if (label != null && !label.isEmpty()) {
            Destination coords = coordsFrom(label);
            if (coords != null) return coords;
            Double[] parsed = parseCoords(point);
            boolean zero = parsed == null || (Math.abs(parsed[0]) < 1e-9 && Math.abs(parsed[1]) < 1e-9);
            return new Destination(clean(label), zero ? null : parsed[0], zero ? null : parsed[1],
                    null);
        }
        Double[] parsed = parseCoords(point);
        // Keeps the point unless both parts are within 1e-9 of zero.
        if (parsed != null && (!(Math.abs(parsed[0]) < 1e-9) || !(Math.abs(parsed[1]) < 1e-9))) {
            return new Destination(null, parsed[0], parsed[1], null);
        }
        return null;
    }

    static Destination fromMapsUrl(String url) {
        String lower = url.toLowerCase(Locale.US);
        // The host and path checks use the lowercased URL, while later parsing uses the original
        // to keep label case.
        String host = hostOf(lower);
        if (host == null) return null;
        boolean google = host.equals("maps.google.com")
                || ((host.equals("google.com") || host.equals("www.google.com"))
                && pathOf(lower).startsWith("/maps"));
        boolean apple = host.equals("maps.apple.com");
        boolean shortlink = host.equals("maps.app.goo.gl")
                || (host.equals("goo.gl") && pathOf(lower).startsWith("/maps"));
        // Shortlinks cannot be read locally, so only the URL is kept for later resolution.
        if (shortlink) return new Destination(null, null, null, url);
        if (!google && !apple) return null;

        int question = url.indexOf('?');
        String query = question >= 0 ? url.substring(question + 1) : "";
        int fragment = query.indexOf('#');
        if (fragment >= 0) query = query.substring(0, fragment);
        // Names are tried in this order, and the first present, non-empty one decides, even if it
        // is only a label.
        Destination fromQuery = fromQueryString(query, "destination", "daddr", "q", "query", "ll",
                "sll");
        String target = null;
        String path = pathOf(url);
        int place = path.indexOf("/maps/place/");
        if (place >= 0) {
            String rest = path.substring(place + "/maps/place/".length());
            int slash = rest.indexOf('/');
            target = clean(decode(slash >= 0 ? rest.substring(0, slash) : rest));
        }
        int directions = path.indexOf("/maps/dir/");
        if (target == null && directions >= 0) {
            String[] stops = path.substring(directions + "/maps/dir/".length()).split("/");
            // Walks back from the last stop and skips empty, '@', 'data=' and 'am=' segments, so
            // the final destination wins over earlier waypoints.
            for (int index = stops.length - 1; index >= 0; index -= 1) {
                String stop = clean(decode(stops[index]));
                if (!stop.isEmpty() && !stop.startsWith("@") && !stop.startsWith("data=")
                        && !stop.startsWith("am=")) { target = stop; break; }
            }
        }
        int search = path.indexOf("/maps/search/");
        if (target == null && search >= 0) {
            String rest = path.substring(search + "/maps/search/".length());
            int slash = rest.indexOf('/');
            target = clean(decode(slash >= 0 ? rest.substring(0, slash) : rest));
        }
        Double[] precise = null;
        Matcher data = DATA_COORDS.matcher(url);
        if (data.find()) precise = new Double[] {Double.valueOf(data.group(1)),
                Double.valueOf(data.group(2))};

        // The query result wins when it has a point or no path target exists; e.g. '?q=Cafe' with
        // '/maps/place/Bar' returns 'Bar'.
        if (fromQuery != null && !fromQuery.isEmpty()
                && (fromQuery.hasPoint() || target == null)) return fromQuery;
        if (target != null && !target.isEmpty()) {
            Destination fromTarget = coordsFrom(target);
            if (fromTarget != null) return fromTarget;
            // The viewport centre is used only when no data point exists, and only together with a
            // path target.
            if (precise == null) {
                Matcher viewport = AT_COORDS.matcher(url);
                if (viewport.find()) precise = new Double[] {Double.valueOf(viewport.group(1)),
                        Double.valueOf(viewport.group(2))};
            }
            return new Destination(target, precise == null ? null : precise[0],
                    precise == null ? null : precise[1], null);
        }
        if (precise != null) return new Destination(null, precise[0], precise[1], null);
        // May be null or an empty Destination when nothing else matched.
        return fromQuery;
    }

    /**
     * Stops at the first non-empty parameter: a coordinate value becomes a point, anything else a
     * cleaned label.
     */
    private static Destination fromQueryString(String query, String... names) {
        for (String name : names) {
            String value = param(query, name);
            if (value == null || value.isEmpty()) continue;
            Destination coords = coordsFrom(value);
            if (coords != null) return coords;
            return new Destination(clean(value), null, null, null);
        }
        return null;
    }

    static Destination coordsFrom(String value) {
        Matcher match = COORDS.matcher(value);
        if (!match.matches()) return null;
        double lat = Double.parseDouble(match.group(1));
        double lon = Double.parseDouble(match.group(2));
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180
                || (Math.abs(lat) < 1e-9 && Math.abs(lon) < 1e-9)) return null;
        String label = match.group(3) == null ? null : clean(match.group(3));
        return new Destination(label == null || label.isEmpty() ? null : label, lat, lon, null);
    }

    /**
     * Reads 'lat,lon', ignoring anything after ';' and any third comma-separated value.
     */
    private static Double[] parseCoords(String value) {
        if (value == null) return null;
        String part = value;
        int semicolon = part.indexOf(';');
        if (semicolon >= 0) part = part.substring(0, semicolon);
        String[] pair = part.split(",");
        if (pair.length < 2) return null;
        try {
            double lat = Double.parseDouble(pair[0].trim());
            double lon = Double.parseDouble(pair[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) return null;
            return new Double[] {lat, lon};
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Keys are decoded and compared case-insensitively; a key without '=' yields an empty string,
     * and only the first match is returned.
     */
    static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals >= 0 ? pair.substring(0, equals) : pair;
            if (!decode(key).equalsIgnoreCase(name)) continue;
            return equals >= 0 ? decode(pair.substring(equals + 1)) : "";
        }
        return null;
    }

    private static String decode(String value) {
        try {
            // URLDecoder also turns '+' into a space; on a malformed escape such as a lone '%',
            // only '+' is replaced.
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception ignored) {
            return value.replace('+', ' ');
        }
    }

    private static String hostOf(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) return null;
        String rest = url.substring(scheme + 3);
        int end = rest.length();
        for (char stop : new char[] {'/', '?', '#'}) {
            int index = rest.indexOf(stop);
            if (index >= 0 && index < end) end = index;
        }
        String host = rest.substring(0, end);
        int user = host.lastIndexOf('@');
        if (user >= 0) host = host.substring(user + 1);
        int port = host.indexOf(':');
        if (port >= 0) host = host.substring(0, port);
        return host.toLowerCase(Locale.US);
    }

    /**
     * Returns the path from its first '/', without query or fragment, or an empty string when
     * there is none.
     */
    private static String pathOf(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) return "";
        String rest = url.substring(scheme + 3);
        int slash = rest.indexOf('/');
        if (slash < 0) return "";
        String path = rest.substring(slash);
        int question = path.indexOf('?');
        if (question >= 0) path = path.substring(0, question);
        int fragment = path.indexOf('#');
        if (fragment >= 0) path = path.substring(0, fragment);
        return path;
    }

    /**
     * Line breaks and tabs become commas, whitespace collapses, repeated commas merge, edge commas
     * are dropped, and the result is cut to 300 characters; e.g. 'A\n\nB  C' becomes 'A, B C'.
     */
    static String clean(String value) {
        if (value == null) return "";
        String result = value.replaceAll("[\\r\\n\\t]+", ", ").replaceAll("\\s+", " ")
                .replaceAll("(,\\s*)+", ", ").trim();
        if (result.startsWith(",")) result = result.substring(1).trim();
        if (result.endsWith(",")) result = result.substring(0, result.length() - 1).trim();
        if (result.length() > 300) result = result.substring(0, 300);
        return result;
    }
}
