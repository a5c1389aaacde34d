/*
 * Holds a host, port and path with value equality. The constructor rejects a null host or path,
 * which lets hashCode and equals use them with no null handling; the port is stored without a
 * range check.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class ProbeEndpoint {
    public final String host;
    public final String path;
    public final int port;

    public ProbeEndpoint(String host, int port, String path) {
        Intrinsics.checkNotNullParameter(host, "host");
        Intrinsics.checkNotNullParameter(path, "path");
        this.host = host;
        this.port = port;
        this.path = path;
    }

    @Override
    public final String toString() {
        return "ProbeEndpoint(host=" + this.host + ", port=" + this.port + ", path=" + this.path + ")";
    }

    @Override
    public final int hashCode() {
        // Because 31 is odd, multiplying by it never maps two different port differences to the
        // same value, so endpoints that differ only in port always get different hashes.
        return (((this.host.hashCode() * 31) + Integer.hashCode(this.port)) * 31) + this.path.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProbeEndpoint)) {
            return false;
        }
        ProbeEndpoint probeEndpoint = (ProbeEndpoint) other;
        return Intrinsics.areEqual(this.host, probeEndpoint.host) && this.port == probeEndpoint.port && Intrinsics.areEqual(this.path, probeEndpoint.path);
    }
}
