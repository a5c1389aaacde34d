/*
 * Immutable view of the VPN state holding the same ten values that VpnStateStore.broadcastState
 * sends as intent extras: stage, error text, route name, index and count, transfer rates, attempt
 * counters and whether a retry is scheduled. VpnStateStore creates a new one for every broadcast
 * and publishes it through a volatile field, so readers get a whole snapshot without locking.
 * equals, hashCode and toString cover all ten fields.
 */
package app.vpn.runtime;

import kotlin.jvm.internal.Intrinsics;

public final class VpnSnapshot {
    public final String error;
    public final long downloadBytesPerSecond;
    public final int failedAttempts;
    public final int maxAutomaticAttempts;
    public final boolean retryScheduled;
    public final String routeName;
    public final int routeCount;
    public final int routeIndex;
    public final VpnStage stage;
    public final long uploadBytesPerSecond;

    public VpnSnapshot(VpnStage stage, String error, String routeName, int routeIndex, int routeCount, long downloadBytesPerSecond, long uploadBytesPerSecond, int failedAttempts, int maxAutomaticAttempts, boolean retryScheduled) {
        // Only stage is required; error and routeName may be null, and equals and hashCode accept
        // null for both.
        Intrinsics.checkNotNullParameter(stage, "stage");
        this.stage = stage;
        this.error = error;
        this.routeName = routeName;
        this.routeIndex = routeIndex;
        this.routeCount = routeCount;
        this.downloadBytesPerSecond = downloadBytesPerSecond;
        this.uploadBytesPerSecond = uploadBytesPerSecond;
        this.failedAttempts = failedAttempts;
        this.maxAutomaticAttempts = maxAutomaticAttempts;
        this.retryScheduled = retryScheduled;
    }

    /**
     * IDLE and STOPPING never count as active, and ERROR counts only while a retry is scheduled.
     */
    public final boolean isActive() {
        return this.stage == VpnStage.CONNECTED || this.stage == VpnStage.CONNECTING || this.stage == VpnStage.WAITING_NETWORK || this.stage == VpnStage.WAITING_RECOVERY || (this.stage == VpnStage.ERROR && this.retryScheduled);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof VpnSnapshot)) {
            return false;
        }
        VpnSnapshot vpnSnapshot = (VpnSnapshot) obj;
        if (this.stage != vpnSnapshot.stage) {
            return false;
        }
        if (!Intrinsics.areEqual(this.error, vpnSnapshot.error)) {
            return false;
        }
        return Intrinsics.areEqual(this.routeName, vpnSnapshot.routeName) && this.routeIndex == vpnSnapshot.routeIndex && this.routeCount == vpnSnapshot.routeCount && this.downloadBytesPerSecond == vpnSnapshot.downloadBytesPerSecond && this.uploadBytesPerSecond == vpnSnapshot.uploadBytesPerSecond && this.failedAttempts == vpnSnapshot.failedAttempts && this.maxAutomaticAttempts == vpnSnapshot.maxAutomaticAttempts && this.retryScheduled == vpnSnapshot.retryScheduled;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in order as result times 31 plus the field hash, starting from the
        // stage; a null error or route name contributes 0.
        int result = this.stage.hashCode() * 31;
        int routeNameHash = 0;
        String error = this.error;
        result = (result + (error == null ? 0 : error.hashCode())) * 31;
        String routeName = this.routeName;
        if (routeName != null) {
            routeNameHash = routeName.hashCode();
        }
        result = (Integer.hashCode(this.routeIndex) + (result + routeNameHash) * 31) * 31;
        result = (Integer.hashCode(this.routeCount) + result) * 31;
        result = (Long.hashCode(this.downloadBytesPerSecond) + result) * 31;
        result = (Long.hashCode(this.uploadBytesPerSecond) + result) * 31;
        result = (Integer.hashCode(this.failedAttempts) + result) * 31;
        result = (Integer.hashCode(this.maxAutomaticAttempts) + result) * 31;
        return Boolean.hashCode(this.retryScheduled) + result;
    }

    @Override
    public final String toString() {
        return "VpnSnapshot(stage=" + this.stage + ", error=" + this.error + ", routeName=" + this.routeName + ", routeIndex=" + this.routeIndex + ", routeCount=" + this.routeCount + ", downloadBytesPerSecond=" + this.downloadBytesPerSecond + ", uploadBytesPerSecond=" + this.uploadBytesPerSecond + ", failedAttempts=" + this.failedAttempts + ", maxAutomaticAttempts=" + this.maxAutomaticAttempts + ", retryScheduled=" + this.retryScheduled + ")";
    }
}
