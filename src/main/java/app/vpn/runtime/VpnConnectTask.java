/*
 * Dispatches work for a VPN service or the main activity according to a kind code, with one int
 * argument whose meaning depends on that kind. Kinds 0 and 6 finish a disconnect, and kinds 1, 3
 * and 4 schedule a connect. Kind 2 samples per-uid traffic counters into byte rates and refreshes
 * the notification. Kind 5 runs a full connection attempt for one route, with retry, route
 * rotation and wait states on failure. Any other kind updates the activity's download label. Kinds
 * 2 and 5 read and write shared service fields such as routeIndex, retryCount, the traffic
 * baselines and the busy flag, so the order of steps in those branches matters.
 */
package app.vpn.runtime;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Network;
import android.net.TrafficStats;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.List;

import app.update.VpnUtilsKt;
import app.vpn.ProbeEndpoint;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;
import kotlin.ranges.IntRange;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import ru.mitatro.app.vpn.MitaTroService;
import ru.mitatro.engine.vpnengine.Vpnengine;

public final class VpnConnectTask implements Runnable {
    /**
     * The argument is a uid for kind 2, an attempt token for kind 5 and a progress value for the
     * activity branch; the other kinds pass it straight to the service.
     */
    public final int kind;
    /**
     * Cast to MitaTroService for kinds 0 to 6 and to MainActivity for any other kind.
     */
    public final ContextWrapper target;
    public final int argument;

    public VpnConnectTask(ContextWrapper target, int argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int argument = this.argument;
        ContextWrapper target = this.target;
        switch (kind) {
            case 0:
                ((MitaTroService) target).finishDisconnect(argument);
                return;
            case 1:
                ((MitaTroService) target).scheduleConnect(argument);
                return;
            case 2: {
                MitaTroService svc = (MitaTroService) target;
                int uid = argument;
                // Sampling runs only while the tunnel is active and the shared snapshot is
                // CONNECTED; otherwise the tick does nothing and the baselines stay as they were.
                if (svc.tunnelActive) {
                    VpnStage stage = VpnStateStore.snapshot.stage;
                    if (stage == VpnStage.CONNECTED) {
                        var nowRealtime = SystemClock.elapsedRealtime();
                        var rxTotal = TrafficStats.getUidRxBytes(uid);
                        var txTotal = TrafficStats.getUidTxBytes(uid);
                        var deltaTime = nowRealtime - svc.trafficStartMillis;
                        
                        // TrafficStats reports a negative value when counters are unavailable, and
                        // a zero elapsed time would make the long division below throw, so the
                        // sample is skipped without moving the baselines.
                        if (rxTotal < 0L || txTotal < 0L || deltaTime <= 0L) {
                            return;
                        }
                        
                        // Clamping at zero keeps the rates non-negative if a counter falls below
                        // its stored baseline.
                        var rxDelta = VpnUtilsKt.maxLong(rxTotal - svc.rxBaseline, 0L);
                        var txDelta = VpnUtilsKt.maxLong(txTotal - svc.txBaseline, 0L);
                        // Bytes per second: 50000 bytes over 2000 ms gives 50000*1000/2000 =
                        // 25000; multiplying before dividing keeps precision for intervals under a
                        // second.
                        var rxBytesPerSecond = rxDelta * 1000L / deltaTime;
                        var txBytesPerSecond = txDelta * 1000L / deltaTime;
                        
                        // at least 1 KiB moved since the last sample counts as traffic
                        if ((rxDelta + txDelta) >= 1024L) {
                            svc.lastTrafficAt = nowRealtime;
                        }
                        
                        // The new baselines and start time make the next sample measure only the
                        // interval since this one.
                        svc.rxBaseline = rxTotal;
                        
                        svc.txBaseline = txTotal;
                        
                        svc.trafficStartMillis = nowRealtime;
                        VpnSnapshot current = VpnStateStore.snapshot;
                        // Route name, index and count are copied from the current snapshot, so
                        // only the rates are new in this broadcast.
                        VpnStateStore.broadcastState(svc, VpnStage.CONNECTED, null, current.routeName, current.routeIndex, current.routeCount, rxBytesPerSecond, txBytesPerSecond, 0, 0, false, 1796);
                        NotificationManager notificationManager = svc.getSystemService(NotificationManager.class);
                        // Reuses the foreground notification id so that notification is replaced,
                        // not duplicated.
                        notificationManager.notify(MitaTroService.NOTIFICATION_ID, svc.buildNotification(false));
                    }
                }
                return;
            }
            case 3:
                ((MitaTroService) target).scheduleConnect(argument);
                return;
            case 4:
                ((MitaTroService) target).scheduleConnect(argument);
                return;
            // Connection attempt for one route; argument is the attempt token, and every
            // isCurrentSession check aborts the attempt once a newer one has started.
            case 5: {
                MitaTroService svc = (MitaTroService) target;
                int token = argument;
                VpnProfile profile = null;
                VpnRoute lastAttemptedRoute = null;
                // Starts from the service's index so the error path has a value even if failure
                // comes early; lastAttemptedRoute stays null until a route is picked, and the
                // reported route number is then 0.
                int lastAttemptedRouteIndex = svc.routeIndex;
                try {
                    // A stale token means a newer attempt has started; throwing sends control to
                    // the catch, which checks the token again and returns after only a log line.
                    if (!svc.isCurrentSession(token)) {
                        throw new IllegalStateException("Подключение отменено");
                    }
                    // With no underlying network the attempt does not start and the service waits
                    // for one instead.
                    if (svc.underlyingNetwork != null) {
                        VpnProfile p = svc.loadProfile();
                        if (p == null) {
                            throw new IllegalStateException(svc.getString(R.string.profile_invalid));
                        }
                        profile = p;
                        // Throws the expired-profile message when the profile is no longer active.
                        if (!VpnProfile.isActive(p)) {
                            throw new IllegalStateException(svc.getString(R.string.profile_expired));
                        }
                        svc.scheduleReconnectAt(p.expiresAt.toEpochMilli());
                        // The saved index is coerced against 0..routes.size()-1 and written back,
                        // so the error path rotates from the route actually tried.
                        int routeIndex = VpnUtilsKt.coerceInRange(svc.routeIndex, new IntRange(0, p.routes.size() - 1));
                        svc.routeIndex = routeIndex;
                        lastAttemptedRouteIndex = routeIndex;
                        VpnRoute route = (VpnRoute) p.routes.get(routeIndex);
                        lastAttemptedRoute = route;
                        if (!svc.isCurrentSession(token)) {
                            throw new IllegalStateException("Подключение отменено");
                        }
                        // Route numbers shown to the user are 1-based: index 0 of three routes
                        // appears as 1/3.
                        int routeNumber = routeIndex + 1;
                        VpnStateStore.broadcastState(svc, VpnStage.CONNECTING, null, route.displayName, routeNumber, p.routes.size(), 0L, 0L, 0, 0, false, 1988);
                        VpnStateStore.INSTANCE.logMessage("Подключение: " + route.displayName + " (" + routeNumber + "/" + p.routes.size() + ")");
                        String xrayConfig = route.xrayConfig;
                        // Both the stored config and the copy patched with MTU and IPv6 settings
                        // are validated before the tunnel is built, so a bad config fails before
                        // any descriptor is opened.
                        Vpnengine.validate(xrayConfig);
                        String config = VpnUtilsKt.patchXrayConfig(xrayConfig, p.mtu, p.ipv6Enabled);
                        Vpnengine.validate(config);
                        ParcelFileDescriptor tunnelPfd = svc.buildTunnel(p.dnsServers, p.mtu, p.ipv6Enabled);
                        if (tunnelPfd == null) {
                            throw new IllegalStateException(svc.getString(R.string.generic_error));
                        }
                        // The token check and storing the descriptor happen together under
                        // stateLock; when the attempt is already stale the descriptor is closed
                        // here, since it has not been handed to the service.
                        synchronized (svc.stateLock) {
                            if (!svc.isCurrentSession(token)) {
                                try {
                                    tunnelPfd.close();
                                } catch (Throwable ignored) {
                                }
                                throw new IllegalStateException("Подключение отменено");
                            }
                            svc.tunnelDescriptor = tunnelPfd;
                        }
                        Network currentNet = svc.underlyingNetwork;
                        if (currentNet != null) {
                            try {
                                // A failure to set the underlying network is ignored and the
                                // attempt goes on.
                                svc.setUnderlyingNetworks(new Network[]{currentNet});
                            } catch (Throwable ignored) {
                            }
                        }
                        if (!svc.isCurrentSession(token)) {
                            throw new IllegalStateException("Подключение отменено");
                        }
                        int fd = tunnelPfd.getFd();
                        // ENGINE_LOCK makes the engine start exclusive with any other code holding
                        // the same lock.
                        synchronized (MitaTroService.ENGINE_LOCK) {
                            Vpnengine.start(config, fd);
                        }
                        // tunnelActive is set only while the token is still current; kind 2
                        // sampling does nothing until this flag is true.
                        synchronized (svc.stateLock) {
                            if (!svc.isCurrentSession(token)) {
                                throw new IllegalStateException("Подключение отменено");
                            }
                            svc.tunnelActive = true;
                        }
                        ProbeEndpoint probe = route.probe;
                        // The probe timeout is converted from seconds to milliseconds, so 10
                        // becomes 10000; anything thrown here takes the same retry path as earlier
                        // steps.
                        Vpnengine.probe(probe.host, probe.port, probe.path, p.connectionPolicy.probeTimeoutSeconds * 1000);
                        if (!svc.isCurrentSession(token)) {
                            throw new IllegalStateException("Подключение отменено");
                        }
                        // The persistent reconnect flag is set and the retry and probe counters
                        // reset only after the probe has passed; the error path retries only while
                        // this flag is true.
                        svc.getSharedPreferences("mitatro.secure.v1", Context.MODE_PRIVATE).edit().putBoolean("reconnect", true).apply();
                        svc.retryCount = 0;
                        svc.currentRouteId = route.id;
                        svc.probeFailures = 0;
                        svc.scheduleReconnectAt(p.expiresAt.toEpochMilli());
                        svc.scheduleProbe(p, route, routeIndex);
                        VpnStateStore.INSTANCE.logMessage("Туннель проверен: " + route.displayName);
                        VpnStateStore.broadcastState(svc, VpnStage.CONNECTED, null, route.displayName, routeNumber, p.routes.size(), 0L, 0L, 0, 0, false, 1988);
                        svc.startTrafficMonitor();
                        svc.showForeground(false);
                    } else {
                        svc.waitForNetwork(false);
                    }
                    // Clears busy on both success and the network wait; the error path clears it
                    // in its own finally.
                    svc.busy.set(false);
                    return;
                } catch (Throwable error) {
                    boolean shouldRetry = false;
                    long delayMs = 0L;
                    try {
                        // A stale attempt stops here without stopping the engine or changing the
                        // route, retry or broadcast state that the newer attempt uses.
                        if (!svc.isCurrentSession(token)) {
                            VpnStateStore.INSTANCE.logMessage("Устаревшая попытка подключения отменена");
                            return;
                        }
                        if (svc.underlyingNetwork == null) {
                            svc.waitForNetwork(false);
                            return;
                        }
                        // The partly started engine is stopped before the retry decision, and the
                        // token is checked again afterwards because a user cancel may have arrived
                        // meanwhile.
                        svc.stopEngine();
                        if (!svc.isCurrentSession(token)) {
                            VpnStateStore.INSTANCE.logMessage("Подключение отменено пользователем");
                            return;
                        }
                        String msg = svc.describeError(error);
                        // Permission, access, device-limit and profile errors are final and never
                        // retried
                        boolean retryable;
                        switch (VpnUtilsKt.classifyError(msg)) {
                            case VPN_PERMISSION:
                            case ACCESS:
                            case DEVICE_LIMIT:
                            case PROFILE:
                                retryable = false;
                                break;
                            default:
                                retryable = true;
                                break;
                        }
                        // Retry is allowed only when the profile reloads and is still active; a
                        // load failure counts as not allowed.
                        boolean profileActive = false;
                        try {
                            VpnProfile currentProfile = svc.loadProfile();
                            if (currentProfile != null && VpnProfile.isActive(currentProfile)) {
                                profileActive = true;
                            }
                        } catch (Throwable ignored) {
                            profileActive = false;
                        }
                        // profile is null when the failure came before the profile loaded; the
                        // empty fallback then reports zero routes and skips route rotation.
                        List routes = profile != null ? profile.routes : null;
                        if (routes == null) {
                            routes = EmptyList.INSTANCE;
                        }
                        // Stops for good unless the profile is still active, the error is
                        // retryable and the reconnect flag is set; the flag is cleared here, so
                        // every later failure also stops until a connection succeeds again.
                        if (!profileActive || !retryable || !svc.getSharedPreferences("mitatro.secure.v1", Context.MODE_PRIVATE).getBoolean("reconnect", false)) {
                            svc.getSharedPreferences("mitatro.secure.v1", Context.MODE_PRIVATE).edit().putBoolean("reconnect", false).apply();
                            VpnStateStore.INSTANCE.logMessage("Подключение остановлено: " + msg);
                            VpnStateStore.broadcastState(svc, VpnStage.ERROR, msg, lastAttemptedRoute != null ? lastAttemptedRoute.displayName : null, lastAttemptedRoute == null ? 0 : lastAttemptedRouteIndex + 1, routes.size(), 0L, 0L, 0, 0, false, 1984);
                            svc.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                            svc.stopSelf();
                            return;
                        }
                        // retryCount is reset to 0 on success, so it counts consecutive failures.
                        svc.retryCount++;
                        int attempts = svc.retryCount;
                        if (attempts < 0) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        shouldRetry = attempts < 3;
                        if (shouldRetry && !routes.isEmpty()) {
                            int size = routes.size();
                            if (size <= 0) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            if (lastAttemptedRouteIndex < 0 || lastAttemptedRouteIndex >= size) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // move on to the next route
                            svc.routeIndex = (lastAttemptedRouteIndex + 1) % size;
                            int attempt = svc.retryCount;
                            if (attempt < 0) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            // First failure waits 3000 ms, second 8000 ms; on the third attempts
                            // is 3, shouldRetry is false and the service waits for recovery
                            // instead.
                            delayMs = attempt == 1 ? 3000L : attempt == 2 ? 8000L : 0L;
                        }
                        // Falls back to a fixed label when no route was picked or it has no
                        // display name.
                        String routeLabel = lastAttemptedRoute != null && lastAttemptedRoute.displayName != null ? lastAttemptedRoute.displayName : "маршрута";
                        VpnStateStore.INSTANCE.logMessage("Ошибка " + routeLabel + " (" + svc.retryCount + "/3): " + msg);
                        if (!shouldRetry) {
                            VpnStateStore.INSTANCE.logMessage("Переходим в ожидание после 3 попыток");
                        }
                        if (shouldRetry) {
                            VpnStateStore.broadcastState(svc, VpnStage.ERROR, msg, lastAttemptedRoute != null ? lastAttemptedRoute.displayName : null, lastAttemptedRoute == null ? 0 : lastAttemptedRouteIndex + 1, routes.size(), 0L, 0L, svc.retryCount, 3, true, 192);
                            svc.showForeground(true);
                        } else {
                            svc.waitForRecovery(msg, lastAttemptedRoute != null ? lastAttemptedRoute.displayName : null, lastAttemptedRoute == null ? 0 : 1 + lastAttemptedRouteIndex, routes.size());
                        }
                    } finally {
                        svc.busy.set(false);
                    }
                    // The retry is scheduled only after the finally has cleared busy, and it is
                    // given the same token.
                    if (shouldRetry) {
                        svc.scheduleRetry(delayMs, token);
                    }
                    return;
                }
            }
            case 6:
                ((MitaTroService) target).finishDisconnect(argument);
                return;
            default: {
                // Activity branch: an unset updateButton raises Kotlin's uninitialized-property
                // exception instead of a NullPointerException.
                MainActivity activity = (MainActivity) target;
                TextView updateButton = activity.updateButton;
                if (updateButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("updateButton");
                    throw null;
                }
                // The argument is formatted into the downloading-update string as its format
                // argument.
                updateButton.setText(activity.getString(R.string.action_downloading_update, argument));
                return;
            }
        }
    }
}
