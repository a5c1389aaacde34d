/*
 * Runs one of three actions on the given service, chosen by kind: 0 runs its scheduled task, 1
 * checks whether a server is reachable again while recovering, and any other value reconnects at
 * once. The recovery check acts only while no stop is requested, the reconnect preference is on
 * and the shared snapshot is in WAITING_RECOVERY. It then tries a TCP connect to each route's
 * probe host and port over the service's underlying network until one address accepts.
 * Reachability and the gate's pending flag together decide between an immediate reconnect and
 * scheduling another recovery attempt.
 */
package app.vpn.runtime;

import android.app.Service;
import android.content.Context;
import android.net.Network;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import ru.mitatro.app.R;
import ru.mitatro.app.vpn.MitaTroService;
import app.update.VpnUtilsKt;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;

public final class ReconnectTask implements Runnable {
    /**
     * Selects the branch in run; values other than 0 and 1 all take the default reconnect.
     */
    public final int kind;
    public final MitaTroService service;

    public ReconnectTask(MitaTroService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean reachable = false;
        switch (this.kind) {
            case 0:
                this.service.runScheduledTask();
                return;
            case 1:
                MitaTroService mitaTroService = this.service;
                // If any condition fails, the task does nothing, so a stale recovery run after a
                // stop or a stage change has no effect.
                if (!mitaTroService.stopRequested.get() && mitaTroService.getSharedPreferences("mitatro.secure.v1", Context.MODE_PRIVATE).getBoolean("reconnect", false) && VpnStateStore.snapshot.stage == VpnStage.WAITING_RECOVERY) {
                    Network network = mitaTroService.underlyingNetwork;
                    // Without an underlying network there is nothing to probe over, so the service
                    // is left to wait for one instead.
                    if (network == null) {
                        mitaTroService.waitForNetwork(false);
                        return;
                    }
                    VpnProfile profile = mitaTroService.loadProfile();
                    // A missing or inactive profile ends recovery: clearing the reconnect
                    // preference makes later kind-1 runs do nothing, and the service reports the
                    // error and stops itself.
                    if (profile == null || !VpnProfile.isActive(profile)) {
                        mitaTroService.getSharedPreferences("mitatro.secure.v1", Context.MODE_PRIVATE).edit().putBoolean("reconnect", false).apply();
                        String message = mitaTroService.getString(R.string.profile_expired);
                        // Mask 2040 is 0x7F8: the route fields are kept from the current snapshot,
                        // the speeds become 0 because the stage is not CONNECTED, the counters are
                        // zeroed and no retry is shown, while the error text passed here is used.
                        VpnStateStore.broadcastState(mitaTroService, VpnStage.ERROR, message, null, 0, 0, 0L, 0L, 0, 0, false, 2040);
                        mitaTroService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                        mitaTroService.stopSelf();
                        return;
                    }
                    List routes = profile.routes;
                    int routeCount = routes.size();
                    // A 15 s budget shared between the routes, but at least 3 s per probe
                    long perRouteMillis = 15000L / (routeCount < 1 ? 1 : routeCount);
                    // With 4 routes each probe gets 3750 ms; with 10 the quotient is 1500, below
                    // the floor; an empty list uses divisor 1 but the loop below is skipped.
                    long timeoutMillis = VpnUtilsKt.maxLong(perRouteMillis, 3000L);
                    if (!routes.isEmpty()) {
                        Iterator it = routes.iterator();
                        while (it.hasNext()) {
                            VpnRoute route = (VpnRoute) it.next();
                            Object probeResult;
                            try {
                                // Name resolution and the sockets below go through this specific
                                // network; a lookup failure is caught further down and counts the
                                // route as unreachable.
                                InetAddress[] addresses = network.getAllByName(route.probe.host);
                                Intrinsics.checkNotNull(addresses);
                                int length = addresses.length;
                                int i = 0;
                                boolean connected = false;
                                while (true) {
                                    if (i >= length) {
                                        break;
                                    }
                                    InetAddress address = addresses[i];
                                    Object attempt;
                                    try {
                                        Socket socket = network.getSocketFactory().createSocket();
                                        try {
                                            // The per-route timeout applies to each address
                                            // separately, so a host with several addresses can
                                            // take longer than one timeout.
                                            socket.connect(new InetSocketAddress(address, route.probe.port), (int) timeoutMillis);
                                        } catch (Throwable connectError) {
                                            // The socket is closed before the error is rethrown;
                                            // the outer catch turns it into a failed attempt and
                                            // the next address is tried.
                                            VpnUtilsKt.closeAndAddSuppressed(socket, connectError);
                                            throw connectError;
                                        }
                                        // Only whether the connect succeeds matters, so the socket
                                        // is closed at once.
                                        VpnUtilsKt.closeAndAddSuppressed(socket, null);
                                        attempt = Boolean.TRUE;
                                    } catch (Throwable addressError) {
                                        attempt = new Result.Failure(addressError);
                                    }
                                    if (attempt instanceof Result.Failure) {
                                        attempt = Boolean.FALSE;
                                    }
                                    // The first address that accepts ends the address loop for
                                    // this route.
                                    if (((Boolean) attempt).booleanValue()) {
                                        connected = true;
                                        break;
                                    }
                                    i++;
                                }
                                probeResult = Boolean.valueOf(connected);
                            } catch (Throwable routeError) {
                                probeResult = new Result.Failure(routeError);
                            }
                            if (probeResult instanceof Result.Failure) {
                                probeResult = Boolean.FALSE;
                            }
                            // The first reachable route ends the search; later routes are not
                            // probed.
                            if (((Boolean) probeResult).booleanValue()) {
                                reachable = true;
                                break;
                            }
                        }
                    }
                    VpnStateStore.INSTANCE.logMessage(reachable ? "Сервер снова доступен" : "Сервер пока недоступен");
                    LongChangeGate gate = mitaTroService.gate;
                    boolean wasPending = false;
                    // Checking and clearing the pending flag under the gate's lock lets only one
                    // reachable probe claim it; wasPending is true only when the server was
                    // reachable and the flag was set.
                    synchronized (gate) {
                        if (reachable && gate.pending) {
                            gate.pending = false;
                            wasPending = true;
                        }
                    }
                    if (wasPending) {
                        mitaTroService.reconnectWithSession("сервер снова доступен");
                        return;
                    }
                    // Reached when the server is unreachable, and also when it is reachable but
                    // nothing was pending.
                    mitaTroService.scheduleRecoveryReconnect();
                    return;
                }
                return;
            default:
                this.service.reconnectWithSession("сеть восстановлена");
                return;
        }
    }
}
