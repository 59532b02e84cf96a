/*
 * Declares an empty public final class with no members.
 */
package com.evsavel.prototype;

public final class NativeTripCommands$$ExternalSyntheticBackportWithForwarding0 {
}
