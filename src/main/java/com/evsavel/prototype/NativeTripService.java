/*
 * Runs the page's trip in a foreground service so guidance goes on while the page is detached.
 * onStartCommand takes the route left in the static pending reference for the intent's session.
 * For the first route it starts the notification, 1 s GPS updates and text-to-speech; a route for
 * the same session replaces the current one. Each fix is projected onto the route, advances the
 * step, may produce a spoken cue, is checked for arrival and, while the page is detached, for
 * leaving the route. Leaving the route triggers one background route request, which
 * BackgroundRerouteGate must approve. Location callbacks and the posted answer both run on the
 * main looper, so route, lastFix and requesting are only touched there.
 */
package com.evsavel.prototype;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/**
 * Guides the trip that the page hands over, in the foreground, while the page may be detached.
 * The activity puts a parsed route in pending and starts this service with its "sessionId".
 */
public final class NativeTripService extends Service implements LocationListener {
    static final String ACTION_STOP = "com.evsavel.prototype.STOP_TRIP";
    static final String EXTRA_SESSION_ID = "sessionId";
    private static final String CHANNEL = "trip";
    /**
     * The hand-off slot between the page's bridge, which runs off the main thread, and
     * onStartCommand; at most one route waits in it.
     */
    static final AtomicReference<NativeRoute> pending = new AtomicReference<>();
    /**
     * Written by the activity's resume and pause, read on every fix.
     */
    static volatile boolean pageAttached;

    private final VoiceCuePlanner planner = new VoiceCuePlanner();
    private final ArrivalGuard arrival = new ArrivalGuard();
    private final Handler main = new Handler(Looper.getMainLooper());
    NativeRoute route;
    private TextToSpeech speech;
    private Location lastFix;
    /**
     * True while a route request is in flight, so there is at most one at a time.
     */
    private boolean requesting;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String sessionId = intent == null ? null : intent.getStringExtra(EXTRA_SESSION_ID);
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            // A stop for a different session is ignored, so a stale stop cannot end a newer trip;
            // with no active route it still tears everything down.
            if (route == null || route.sessionId.equals(sessionId)) endTrip();
            return START_NOT_STICKY;
        }
        // Gives the pending route only if its session matches the intent's id, and empties the
        // slot when it does.
        NativeRoute next = NativeTripCommands.takePending(pending, sessionId);
        if (next == null) {
            // Nothing to run and no trip under way, so the service stops instead of staying alive.
            if (route == null) stopSelf();
        } else if (route != null && route.sessionId.equals(next.sessionId)) {
            replace(next);
        } else {
            // begin runs only for the first route. Cue and arrival progress belong to the old
            // route, so both are reset when a new session takes over.
            if (route == null) begin();
            planner.reset();
            arrival.reset();
            route = next;
        }
        return START_NOT_STICKY;
    }

    private void begin() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        // A service started with startForegroundService must call startForeground soon after;
        // notification id 1 is the trip's ongoing notice.
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_ambulance_notification)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .build());
        // Fixes come at most every 1000 ms with no minimum distance, on this thread's looper,
        // which is the main one.
        getSystemService(LocationManager.class)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        speech = new TextToSpeech(this, status -> { });
    }

    private void replace(NativeRoute next) {
        // The planner sees both the current step and the replacement's step, as index and step,
        // before the route is swapped.
        planner.carryAcrossReplacement(route.stepIndex, route.steps[route.stepIndex],
                next.stepIndex, next.steps[next.stepIndex]);
        route = next;
    }

    @Override
    public void onLocationChanged(Location fix) {
        // A local copy, because endTrip can set route to null during this call.
        NativeRoute active = route;
        if (active == null) return;
        // Positions are [lon, lat], the same order as the route geometry and destination.
        double[] position = {fix.getLongitude(), fix.getLatitude()};
        double accuracy = accuracy(fix);
        // On the first fix there is no earlier fix, so the observed speed is NaN.
        double observed = lastFix == null ? Double.NaN : ObservedMotionSpeed.estimate(
                lastFix.getLongitude(), lastFix.getLatitude(), accuracy(lastFix),
                lastFix.getElapsedRealtimeNanos(), position[0], position[1], accuracy,
                fix.getElapsedRealtimeNanos());
        lastFix = fix;
        RouteProjection.Result projection =
                RouteProjection.project(active.geometry, active.cumulative, position, accuracy);
        // An ambiguous projection keeps the current step. Otherwise the index moves past every
        // step end already reached and stops at the last step. Example: step ends at 400 m and 939
        // m with along at 500 m move the index from 0 to 1.
        if (!projection.ambiguous) {
            while (active.stepIndex < active.steps.length - 1
                    && projection.along >= active.steps[active.stepIndex].along) active.stepIndex++;
        }
        NativeRoute.Step step = active.steps[active.stepIndex];
        // The distance to the step end is clamped at 0 once the fix has passed it.
        String cue = planner.next(active.stepIndex, step.instruction, step.type,
                Math.max(0, step.along - projection.along));
        // Speaks only when voice is on and the page is not voicing the cue itself; QUEUE_FLUSH
        // drops any older cue still queued.
        if (cue != null && active.voice && !(active.webVoice && pageAttached)) {
            speech.speak(cue, TextToSpeech.QUEUE_FLUSH, null, "cue");
        }
        // Arrival uses the straight-line distance to the destination and the route distance left
        // (total cumulative length minus along). It also needs the last step, the off-route
        // distance and the fix's speed and age. Once arrival is seen, the trip ends and nothing
        // more is done for this fix.
        if (arrival.observe(active.stepIndex == active.steps.length - 1,
                NativeRoute.meters(position, active.destination),
                active.cumulative[active.cumulative.length - 1] - projection.along,
                projection.distance, position[0], position[1], accuracy, fix.hasSpeed(),
                fix.getSpeed(), fix.getElapsedRealtimeNanos(), SystemClock.elapsedRealtimeNanos())) {
            endTrip();
            return;
        }
        // Reroutes only while the page is detached and no request is in flight. The reported speed
        // is preferred to the speed estimated between the last two fixes.
        if (!pageAttached && !requesting && RouteDeviationGuard.offRoute(projection.distance, accuracy,
                ObservedMotionSpeed.preferReported(fix.hasSpeed() ? fix.getSpeed() : Double.NaN, observed))) {
            // Bearing is rounded into 0 to 359, or null if the fix has none; the passed turn is
            // avoided when the fix is within 80 m of the current step's point.
            reroute(active, position, fix.hasBearing() ? Math.round(fix.getBearing()) % 360 : null,
                    NativeRoute.meters(position, new double[] {step.lon, step.lat}) <= 80);
        }
    }

    // One request on a background thread; its answer is weighed on the main thread.
    private void reroute(NativeRoute prior, double[] origin, Integer bearing, boolean avoidPassedTurn) {
        // Set before the thread starts, so fixes that arrive meanwhile start no second request.
        requesting = true;
        long requested = SystemClock.elapsedRealtimeNanos();
        new Thread(() -> {
            String answer;
            try {
                answer = BackgroundRouteClient.request(origin, prior, bearing, avoidPassedTurn);
            } catch (Exception failed) {
                answer = null;
            }
            String received = answer;
            // Posting to the main handler keeps adopt on the same thread as the location
            // callbacks.
            main.post(() -> adopt(received, prior, origin, bearing, requested));
        }).start();
    }

    private void adopt(String answer, NativeRoute prior, double[] origin, Integer bearing, long requested) {
        // Cleared even on failure, so the next off-route fix can try again.
        requesting = false;
        // A route that ended or changed while the request ran makes the answer stale.
        if (answer == null || route != prior) return;
        try {
            NativeRoute replacement = NativeRoute.fromSelectedResponse(answer, prior, origin, bearing);
            // Projects the newest fix, not the origin of the request, so movement during the
            // request counts.
            double[] position = {lastFix.getLongitude(), lastFix.getLatitude()};
            RouteProjection.Result projection = RouteProjection.project(
                    replacement.geometry, replacement.cumulative, position, accuracy(lastFix));
            long now = SystemClock.elapsedRealtimeNanos();
            // Going by the tests, the gate accepts a request age up to 20 s and a fix age up to 10
            // s. It also needs movement of at most 100 m since the request, a projection within 35
            // m that is not ambiguous, and no page attached.
            if (BackgroundRerouteGate.canUse(now - requested, now - lastFix.getElapsedRealtimeNanos(),
                    NativeRoute.meters(origin, position), projection.distance, projection.ambiguous,
                    pageAttached)) {
                replace(replacement);
            }
        } catch (JSONException refused) {
            // The active route stays.
        }
    }

    /**
     * Also reached from a stop before any route began, which is why speech may be null.
     */
    private void endTrip() {
        route = null;
        getSystemService(LocationManager.class).removeUpdates(this);
        if (speech != null) speech.shutdown();
        speech = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private static double accuracy(Location fix) {
        // NaN stands for unknown accuracy in the projection, speed and guard calls.
        return fix.hasAccuracy() ? fix.getAccuracy() : Double.NaN;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }

    // Before API 30 these have no default body.
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    @Override public void onProviderEnabled(String provider) { }
    @Override public void onProviderDisabled(String provider) { }
}
