/*
 * Holds six timing values with value equality and a readable toString. The constructor stores each
 * value as given with no range check, so zero or negative values are kept. Its parameters come in
 * a different order from the field declarations, and toString, hashCode and equals all follow the
 * constructor's order.
 */
package app.vpn;

public final class ConnectionPolicy {
    public final long healthCheckSeconds;
    public final long initialRetrySeconds;
    public final long maxRetrySeconds;
    public final long networkDebounceMillis;
    public final long primaryRetrySeconds;
    public final long probeTimeoutSeconds;

    public ConnectionPolicy(long probeTimeoutSeconds, long initialRetrySeconds, long maxRetrySeconds, long healthCheckSeconds, long primaryRetrySeconds, long networkDebounceMillis) {
        this.probeTimeoutSeconds = probeTimeoutSeconds;
        this.initialRetrySeconds = initialRetrySeconds;
        this.maxRetrySeconds = maxRetrySeconds;
        this.healthCheckSeconds = healthCheckSeconds;
        this.primaryRetrySeconds = primaryRetrySeconds;
        this.networkDebounceMillis = networkDebounceMillis;
    }

    @Override
    public final String toString() {
        return "ConnectionPolicy(probeTimeoutSeconds=" + this.probeTimeoutSeconds + ", initialRetrySeconds=" + this.initialRetrySeconds + ", maxRetrySeconds=" + this.maxRetrySeconds + ", healthCheckSeconds=" + this.healthCheckSeconds + ", primaryRetrySeconds=" + this.primaryRetrySeconds + ", networkDebounceMillis=" + this.networkDebounceMillis + ")";
    }

    @Override
    public final int hashCode() {
        // Each Long.hashCode, which equals the value itself for small non-negative longs, is
        // folded with multiplier 31 in constructor order. Values 1 to 6 give
        // ((((1*31+2)*31+3)*31+4)*31+5)*31+6 = 30569571.
        return (((((((((Long.hashCode(this.probeTimeoutSeconds) * 31) + Long.hashCode(this.initialRetrySeconds)) * 31) + Long.hashCode(this.maxRetrySeconds)) * 31) + Long.hashCode(this.healthCheckSeconds)) * 31) + Long.hashCode(this.primaryRetrySeconds)) * 31) + Long.hashCode(this.networkDebounceMillis);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ConnectionPolicy)) {
            return false;
        }
        ConnectionPolicy connectionPolicy = (ConnectionPolicy) other;
        // All six primitives are compared directly, so a single differing field makes two policies
        // unequal.
        return this.probeTimeoutSeconds == connectionPolicy.probeTimeoutSeconds && this.initialRetrySeconds == connectionPolicy.initialRetrySeconds && this.maxRetrySeconds == connectionPolicy.maxRetrySeconds && this.healthCheckSeconds == connectionPolicy.healthCheckSeconds && this.primaryRetrySeconds == connectionPolicy.primaryRetrySeconds && this.networkDebounceMillis == connectionPolicy.networkDebounceMillis;
    }

}
