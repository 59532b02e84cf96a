/*
 * Checks how DestinationIntent reads a destination from geo, navigation and map-link URIs and from
 * shared text into text, lat, lon and resolveUrl.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evsavel.prototype.DestinationIntent.Destination;
import org.junit.Test;

public class DestinationIntentTest {
    @Test public void readsGeoAndNavigationUris() {
        assertDestination(DestinationIntent.fromUri("geo:48.85,2.35?q=Cafe+Central"),
                "Cafe Central", 48.85, 2.35);
        // A 0,0 geo point counts as no point, so only the query text is kept; with no query
        // either, the result is null.
        assertDestination(DestinationIntent.fromUri("geo:0,0?q=1600+Main+St"), "1600 Main St", null, null);
        assertNull(DestinationIntent.fromUri("geo:0,0"));
        // Coordinates given as the query become a point with no text; the scheme matches in any
        // case.
        assertDestination(DestinationIntent.fromUri("google.navigation:q=48.85,2.35"), null, 48.85, 2.35);
        assertDestination(DestinationIntent.fromUri("Google.Navigation:q=Gare+du+Nord"), "Gare du Nord", null, null);
        assertNull(DestinationIntent.fromUri("mailto:someone@example.com"));
    }

    /**
     * Map links give the place name and the point after @. Later data coordinates win over the
     * viewport (48.8606 rather than 48.86), and for directions the last stop is the destination.
     */
    @Test public void readsMapsLinks() {
        assertDestination(DestinationIntent.fromUri(
                "https://www.google.com/maps/place/Eiffel+Tower/@48.8583,2.2944,17z"),
                "Eiffel Tower", 48.8583, 2.2944);
        assertDestination(DestinationIntent.fromUri("https://www.google.com/maps/place/Louvre/"
                + "@48.86,2.33,15z/data=!3m1!4b1!8m2!3d48.8606!4d2.3376"), "Louvre", 48.8606, 2.3376);
        assertEquals("Gare de Lyon", DestinationIntent.fromUri(
                "https://www.google.com/maps/dir/Home/Gare+de+Lyon/@48.84,2.37,14z").text);
        assertDestination(DestinationIntent.fromUri("https://maps.apple.com/?ll=48.85,2.35"), null, 48.85, 2.35);
        // With both q and ll present, only the text is kept.
        assertDestination(DestinationIntent.fromUri("https://maps.apple.com/?q=Cafe&ll=48.85,2.35"),
                "Cafe", null, null);
        // Map-like paths on other hosts are not read.
        assertNull(DestinationIntent.fromUri("https://example.com/maps/place/Louvre"));
    }

    /**
     * A link in shared text becomes resolveUrl with the rest as text; with no rest, the subject is
     * the text. Bare coordinates become a point, and blank input gives null.
     */
    @Test public void readsSharedText() {
        Destination labeled = DestinationIntent.fromSharedText("Dinner",
                "Meet here https://maps.app.goo.gl/abc123");
        assertEquals("Meet here", labeled.text);
        assertEquals("https://maps.app.goo.gl/abc123", labeled.resolveUrl);
        assertEquals("Dinner", DestinationIntent.fromSharedText("Dinner", "https://maps.app.goo.gl/abc123").text);
        assertDestination(DestinationIntent.fromSharedText(null, "48.85,2.35"), null, 48.85, 2.35);
        assertNull(DestinationIntent.fromSharedText(" ", " "));
    }

    private static void assertDestination(Destination destination, String text, Double lat, Double lon) {
        assertEquals(text, destination.text);
        assertEquals(lat, destination.lat);
        assertEquals(lon, destination.lon);
    }
}
