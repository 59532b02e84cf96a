/*
 * Hands off or discards a single pending route held in a shared AtomicReference, using
 * compare-and-set so that a route replaced concurrently is neither returned nor cleared by
 * mistake.
 */
package com.evsavel.prototype;

import java.util.concurrent.atomic.AtomicReference;

final class NativeTripCommands {
    private NativeTripCommands() {}

    static NativeRoute takePending(AtomicReference<NativeRoute> pending, String sessionId) {
        NativeRoute route = pending.get();
        // Returns null on a session mismatch, or if another thread swapped the reference first.
        if (route == null || sessionId == null || !route.sessionId.equals(sessionId) || !pending.compareAndSet(route, null)) {
            return null;
        }
        return route;
    }

    static void clearStoppedPending(AtomicReference<NativeRoute> pending, String stoppedSessionId) {
        if (stoppedSessionId == null || stoppedSessionId.isEmpty()) return;
        NativeRoute route = pending.get();
        if (route != null && stoppedSessionId.equals(route.sessionId)) {
            pending.compareAndSet(route, null);
        }
    }

    static void clearAllPending(AtomicReference<NativeRoute> pending) {
        pending.set(null);
    }
}
