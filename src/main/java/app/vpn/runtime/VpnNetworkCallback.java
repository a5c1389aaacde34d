/*
 * Tracks the service's underlying network from ConnectivityManager callbacks. onAvailable switches
 * to a valid network unless a different, still valid network is already in use. onLost clears the
 * network and the gate's remembered handle when they match the lost one, then, unless a stop was
 * requested, replaces any pending network reconnect with a ContextActionTask run after 4 seconds.
 */
package app.vpn.runtime;

import android.net.ConnectivityManager;
import android.net.Network;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.vpn.MitaTroService;
import app.ui.ContextActionTask;

public final class VpnNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final MitaTroService service;

    public VpnNetworkCallback(MitaTroService service) {
        this.service = service;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (!this.service.isValidNetwork(network)) {
            return;
        }
        Network previous = this.service.underlyingNetwork;
        if (previous != null && !previous.equals(network) && this.service.isValidNetwork(previous)) {
            // A still valid different network is kept, so a second network appearing does not
            // interrupt the current one.
            return;
        }
        this.service.onUnderlyingNetworkChanged(network, previous);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // Loss of any network other than the one in use is ignored.
        if (!Intrinsics.areEqual(this.service.underlyingNetwork, network)) {
            return;
        }
        this.service.underlyingNetwork = null;
        LongChangeGate gate = this.service.gate;
        long networkHandle = network.getNetworkHandle();
        synchronized (gate) {
            Long lastHandle = gate.lastValue;
            // The remembered handle is cleared only if it belongs to the lost network, so a value
            // recorded for another network survives.
            if (lastHandle != null && lastHandle.longValue() == networkHandle) {
                gate.lastValue = null;
            }
        }
        if (this.service.stopRequested.get()) {
            return;
        }
        Future earlierReconnect = this.service.networkReconnectFuture;
        if (earlierReconnect != null) {
            // cancel(false) drops a reconnect that has not started but lets a running one finish.
            earlierReconnect.cancel(false);
        }
        this.service.networkReconnectFuture = this.service.scheduler.schedule(new ContextActionTask(this.service, network, 5), 4000L, TimeUnit.MILLISECONDS);
    }
}
