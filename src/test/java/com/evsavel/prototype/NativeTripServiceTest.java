/*
 * Drives NativeTripService under Robolectric as a trip would. Each test starts it with the route
 * from TestRoutes, feeds GPS fixes through the shadow LocationManager, and checks the foreground
 * notification, the last text given to the shadow TextToSpeech, the route's step index and whether
 * the service stopped itself. The static fields pageAttached and pending are shared with the
 * service, so they are reset before every start. Each fix advances the main looper one second
 * first and drains it afterwards, so fixes carry spaced timestamps and their handling has finished
 * before the assertions.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import com.sun.net.httpserver.HttpsServer;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import routeapi.RouteApiStub;

@RunWith(RobolectricTestRunner.class)
public class NativeTripServiceTest {
    /**
     * Kept so that tests can send further start commands to the same service instance.
     */
    private ServiceController<NativeTripService> controller;
    private NativeTripService service;

    /**
     * Location permission is granted before create(). The start intent has no action and carries
     * the test session id. pending must be set beforehand, because the first test expects it to be
     * null afterwards.
     */
    @Before public void startTrip() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NativeTripService.pageAttached = false;
        NativeTripService.pending.set(TestRoutes.route());
        controller = Robolectric.buildService(NativeTripService.class, intent(null, TestRoutes.SESSION))
                .create().startCommand(0, 1);
        service = controller.get();
    }

    @Test public void startsInForegroundAndSpeaksFirstCue() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.ic_ambulance_notification, notification.getSmallIcon().getResId());
        assertNull(NativeTripService.pending.get());
        fix(TestRoutes.START);
        // 500 m to the corner is 0.31 miles, which is spoken as 0.3.
        assertEquals("In 0.3 miles, turn right onto Rue B", spoken());
    }

    @Test public void guidesPastTheTurn() {
        fix(TestRoutes.START);
        // 0.004 degrees north of START is about 445 m along the route, which leaves about 56 m to
        // the corner.
        fix(new double[] {2.35, 48.854});
        assertEquals("In 200 feet, turn right onto Rue B", spoken());
        // This point is about 256 m east of the corner at this latitude, so step 1 is current and
        // about 183 m, or 600 feet, remain to END.
        fix(new double[] {2.3535, 48.8545});
        assertEquals(1, service.route.stepIndex);
        assertEquals("Destination in 600 feet", spoken());
    }

    @Test public void endsTripOnArrival() {
        fix(TestRoutes.END);
        assertFalse(shadowOf(service).isStoppedBySelf());
        // One arrival fix leaves the service running, and a second fix seven looper-seconds later
        // stops it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        fix(TestRoutes.END);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void replacesRouteFromApiWhenOffRouteInBackground() throws Exception {
        HttpsServer api = RouteApiStub.start();
        try {
            NativeRoute original = service.route;
            fix(TestRoutes.START);
            // 0.001 degrees of longitude west of START is about 73 m off the first leg.
            fix(new double[] {2.349, 48.85});
            // Waits up to 200 × 50 ms = 10 s for the replacement, idling the main looper between
            // sleeps so that work posted back to it can run.
            for (int wait = 0; wait < 200 && service.route == original; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            NativeRoute replacement = service.route;
            assertNotSame(original, replacement);
            assertEquals(TestRoutes.SESSION, replacement.sessionId);
            assertEquals(0, replacement.stepIndex);
            assertArrayEquals(TestRoutes.END, replacement.geometry[replacement.geometry.length - 1], 0);
        } finally {
            api.stop(0);
        }
    }

    @Test public void stopsOnlyItsOwnSession() {
        NativeRoute route = service.route;
        // A stop for a different session id must leave both the route and the service untouched.
        controller.withIntent(intent(NativeTripService.ACTION_STOP, "00000000-0000-4000-8000-000000000000"))
                .startCommand(0, 2);
        assertSame(route, service.route);
        assertFalse(shadowOf(service).isStoppedBySelf());
        controller.withIntent(intent(NativeTripService.ACTION_STOP, TestRoutes.SESSION)).startCommand(0, 3);
        assertNull(service.route);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static Intent intent(String action, String sessionId) {
        return new Intent(RuntimeEnvironment.getApplication(), NativeTripService.class)
                .setAction(action).putExtra(NativeTripService.EXTRA_SESSION_ID, sessionId);
    }

    // A slow, accurate GPS fix one second after the previous one.
    private static void fix(double[] point) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(point[0]);
        fix.setLatitude(point[1]);
        fix.setAccuracy(5);
        fix.setSpeed(1);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the most recent utterance is visible, so each assertion checks the cue from the latest
     * fix.
     */
    private static String spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }
}
