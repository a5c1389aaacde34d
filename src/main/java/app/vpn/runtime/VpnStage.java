/*
 * Seven lifecycle stages; VpnSnapshot.isActive treats four, plus ERROR with retry, as active.
 */
package app.vpn.runtime;

public enum VpnStage {
    IDLE,
    CONNECTING,
    CONNECTED,
    WAITING_NETWORK,
    WAITING_RECOVERY,
    STOPPING,
    ERROR
}
