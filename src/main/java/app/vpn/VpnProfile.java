/*
 * Describes a VPN profile: identifier, version, display name, expiry instant, routes, DNS servers,
 * MTU, IPv6 flag and a ConnectionPolicy. isActive tests the expiry against the current clock, and
 * equals and hashCode cover all nine fields in constructor order. The constructor keeps the passed
 * references, including both lists, with no null or range checks.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;
import app.collections.HashUtils;

import java.time.Instant;
import java.util.List;

public final class VpnProfile {
    public final ConnectionPolicy connectionPolicy;
    public final List dnsServers;
    public final Instant expiresAt;
    public final boolean ipv6Enabled;
    public final int mtu;
    public final String profileId;
    public final String displayName;
    /**
     * This is a raw List, so the element types of routes are not checked when a profile is built.
     */
    public final List routes;
    public final long version;

    public VpnProfile(String profileId, long version, String displayName, Instant expiresAt, List routes, List dnsServers, int mtu, boolean ipv6Enabled, ConnectionPolicy connectionPolicy) {
        this.profileId = profileId;
        this.version = version;
        this.displayName = displayName;
        this.expiresAt = expiresAt;
        this.routes = routes;
        this.dnsServers = dnsServers;
        this.mtu = mtu;
        this.ipv6Enabled = ipv6Enabled;
        this.connectionPolicy = connectionPolicy;
    }

    // True while the profile's expiry lies after the current instant.
    public static boolean isActive(VpnProfile profile) {
        // The clock is read on every call, so the same profile becomes inactive once time passes
        // its expiry. At exactly the expiry instant, isAfter is false, so the profile already
        // counts as inactive.
        Instant now = Instant.now();
        Intrinsics.checkNotNullParameter(now, "now");
        return profile.expiresAt.isAfter(now);
    }

    @Override
    public final String toString() {
        return "VpnProfile(profileId=" + this.profileId + ", version=" + this.version + ", displayName=" + this.displayName + ", expiresAt=" + this.expiresAt + ", routes=" + this.routes + ", dnsServers=" + this.dnsServers + ", mtu=" + this.mtu + ", ipv6Enabled=" + this.ipv6Enabled + ", connectionPolicy=" + this.connectionPolicy + ")";
    }

    @Override
    public final int hashCode() {
        // profileId, expiresAt, routes, dnsServers and connectionPolicy are dereferenced here, so
        // they must be non-null to hash; only displayName goes through HashUtils.combine.
        int result = this.profileId.hashCode() * 31;
        result = (Long.hashCode(this.version) + result) * 31;
        result = HashUtils.combine(this.displayName, result, 31);
        result = (this.expiresAt.hashCode() + result) * 31;
        result = (this.routes.hashCode() + result) * 31;
        result = (this.dnsServers.hashCode() + result) * 31;
        result = (Integer.hashCode(this.mtu) + result) * 31;
        result = (Boolean.hashCode(this.ipv6Enabled) + result) * 31;
        // The policy contributes through ConnectionPolicy.hashCode, so profiles whose policies
        // hold equal values hash alike even when the policy objects are distinct.
        return this.connectionPolicy.hashCode() + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VpnProfile)) {
            return false;
        }
        VpnProfile vpnProfile = (VpnProfile) other;
        // Lists are compared with List.equals, which depends on order, so the same DNS servers or
        // routes in another order make two profiles unequal. areEqual also lets null fields
        // compare equal.
        return Intrinsics.areEqual(this.profileId, vpnProfile.profileId) && this.version == vpnProfile.version && Intrinsics.areEqual(this.displayName, vpnProfile.displayName) && Intrinsics.areEqual(this.expiresAt, vpnProfile.expiresAt) && Intrinsics.areEqual(this.routes, vpnProfile.routes) && Intrinsics.areEqual(this.dnsServers, vpnProfile.dnsServers) && this.mtu == vpnProfile.mtu && this.ipv6Enabled == vpnProfile.ipv6Enabled && Intrinsics.areEqual(this.connectionPolicy, vpnProfile.connectionPolicy);
    }
}
