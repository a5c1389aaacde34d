/*
 * Describes a route: an identifier, a display name, an xray configuration string and a
 * ProbeEndpoint, with value equality over all four. The constructor null-checks only id and
 * displayName.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;
import app.collections.HashUtils;

public final class VpnRoute {
    public final String displayName;
    public final String id;
    /**
     * Kept as a single string that this class does not parse; it enters equals, hashCode and
     * toString unchanged.
     */
    public final String xrayConfig;
    public final ProbeEndpoint probe;

    public VpnRoute(String id, String displayName, String xrayConfig, ProbeEndpoint probe) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.id = id;
        this.displayName = displayName;
        this.xrayConfig = xrayConfig;
        this.probe = probe;
    }

    @Override
    public final String toString() {
        return "VpnRoute(id=" + this.id + ", displayName=" + this.displayName + ", xrayConfig=" + this.xrayConfig + ", probe=" + this.probe + ")";
    }

    @Override
    public final int hashCode() {
        // id is checked non-null in the constructor; displayName and xrayConfig go through
        // HashUtils.combine, but probe is dereferenced directly, so a null probe makes hashing
        // throw.
        int result = this.id.hashCode() * 31;
        result = HashUtils.combine(this.displayName, result, 31);
        result = HashUtils.combine(this.xrayConfig, result, 31);
        return this.probe.hashCode() + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VpnRoute)) {
            return false;
        }
        VpnRoute vpnRoute = (VpnRoute) other;
        // probe is compared through ProbeEndpoint.equals, so two routes match only when their
        // probes share host, port and path. A null xrayConfig equals another null xrayConfig.
        return Intrinsics.areEqual(this.id, vpnRoute.id) && Intrinsics.areEqual(this.displayName, vpnRoute.displayName) && Intrinsics.areEqual(this.xrayConfig, vpnRoute.xrayConfig) && Intrinsics.areEqual(this.probe, vpnRoute.probe);
    }
}
