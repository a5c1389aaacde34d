/*
 * Immutable record of one diagnostic message and the wall-clock time in milliseconds it was
 * logged, as VpnStateStore.logMessage creates it. Two events are equal only when both timestamp
 * and message match, and hashCode combines the same two fields, so equal events hash alike.
 */
package app.vpn.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class VpnDiagnosticEvent {
    public final String message;
    public final long timestampMillis;

    public VpnDiagnosticEvent(String message, long timestampMillis) {
        this.timestampMillis = timestampMillis;
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnDiagnosticEvent)) {
            return false;
        }
        VpnDiagnosticEvent vpnDiagnosticEvent = (VpnDiagnosticEvent) obj;
        if (this.timestampMillis != vpnDiagnosticEvent.timestampMillis) {
            return false;
        }
        return Intrinsics.areEqual(this.message, vpnDiagnosticEvent.message);
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode() + (Long.hashCode(this.timestampMillis) * 31);
    }

    @Override
    public final String toString() {
        return "VpnDiagnosticEvent(timestampMillis=" + this.timestampMillis + ", message=" + this.message + ")";
    }
}
