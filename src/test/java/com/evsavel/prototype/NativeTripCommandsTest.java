/*
 * Checks that the pending route is taken or cleared only for its own session, except when
 * everything is cleared.
 */
package com.evsavel.prototype;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;

public class NativeTripCommandsTest {
    /**
     * A well-formed session id that differs from the test route's.
     */
    private static final String OTHER = "00000000-0000-4000-8000-000000000000";

    /**
     * A different session leaves the route in place; the matching one takes it and empties the
     * slot, so a second take gets null.
     */
    @Test public void takesPendingRouteOfItsSessionOnce() throws Exception {
        NativeRoute route = TestRoutes.route();
        AtomicReference<NativeRoute> pending = new AtomicReference<>(route);
        assertNull(NativeTripCommands.takePending(pending, OTHER));
        assertSame(route, NativeTripCommands.takePending(pending, TestRoutes.SESSION));
        assertNull(pending.get());
        assertNull(NativeTripCommands.takePending(pending, TestRoutes.SESSION));
    }

    /**
     * A stop for another session keeps the pending route; a stop for its session clears it, and
     * clearAllPending clears it whatever the session.
     */
    @Test public void clearsStoppedSessionOrAll() throws Exception {
        NativeRoute route = TestRoutes.route();
        AtomicReference<NativeRoute> pending = new AtomicReference<>(route);
        NativeTripCommands.clearStoppedPending(pending, OTHER);
        assertSame(route, pending.get());
        NativeTripCommands.clearStoppedPending(pending, TestRoutes.SESSION);
        assertNull(pending.get());
        pending.set(route);
        NativeTripCommands.clearAllPending(pending);
        assertNull(pending.get());
    }
}
