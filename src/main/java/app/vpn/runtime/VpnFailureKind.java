/*
 * Eleven failure categories as enum constants, ending in UNKNOWN.
 */
package app.vpn.runtime;

public enum VpnFailureKind {
    NO_NETWORK,
    DNS,
    TIMEOUT,
    CONNECTION_INTERRUPTED,
    SERVER_UNAVAILABLE,
    SECURE_CONNECTION,
    VPN_PERMISSION,
    ACCESS,
    DEVICE_LIMIT,
    PROFILE,
    UNKNOWN
}
