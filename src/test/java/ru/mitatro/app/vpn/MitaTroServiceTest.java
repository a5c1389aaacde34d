/*
 * Drives MitaTroService under Robolectric through its start and stop intents, the boot receiver
 * and its package-visible fields and methods. It checks the stages the service broadcasts, its
 * foreground notification and the reconnect preference. Work the service runs on its own scheduler
 * posts back to the main looper, so tests poll with waitFor, which idles that looper between
 * checks. Static state shared between tests (the engine, VpnStateStore.snapshot and the
 * in-progress flag) is reset in setUp, and tearDown destroys every controller built by service().
 * Network changes are simulated by setting capabilities on the shadow ConnectivityManager and
 * calling the service's registered VpnNetworkCallback directly.
 */
package ru.mitatro.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.android.internal.net.VpnConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import app.update.UpdateManager;
import app.vpn.ConnectionPolicy;
import app.vpn.ProbeEndpoint;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;
import app.vpn.runtime.VpnDiagnosticEvent;
import app.vpn.runtime.VpnNetworkCallback;
import app.vpn.runtime.VpnSnapshot;
import app.vpn.runtime.VpnStage;
import app.vpn.runtime.VpnStateStore;
import ru.mitatro.app.R;
import ru.mitatro.engine.vpnengine.Vpnengine;
import ru.mitatro.stubs.ShadowVpnServiceBuilder;
import ru.mitatro.stubs.StandInKeyStore;

/** The VPN service, driven through its intents and entry points. */
@RunWith(RobolectricTestRunner.class)
public class MitaTroServiceTest {
    /**
     * Minimal engine config with one tun inbound and one vless outbound; it is enough for
     * Vpnengine.start and also serves as each test route's config.
     */
    private static final String CONFIG = "{\"inbounds\":[{\"protocol\":\"tun\",\"tag\":\"tun\"}],\"outbounds\":[{\"protocol\":\"vless\",\"tag\":\"proxy\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    /**
     * Every controller made by service(), so tearDown can destroy the services a test left behind,
     * including ones that were only created.
     */
    private final List<ServiceController<MitaTroService>> controllers = new ArrayList<>();

    /** Per-uid byte counters (the engine runs in the app's uid), which Robolectric reports as unsupported. */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Volatile because the service's traffic monitor may read these on a thread other than the
         * test thread that sets them.
         */
        static volatile long rx;
        static volatile long tx;

        /**
         * Every uid gets the same counter, so the test sets the totals directly and the monitor
         * sees exactly the change the test adds between two reads.
         */
        @Implementation
        protected static long getUidRxBytes(int uid) {
            return rx;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return tx;
        }
    }

    @Before
    public void setUp() {
        // Waits for any attempt left over from the previous test to finish, since the flag and the
        // engine are static and shared across tests.
        waitFor(() -> !MitaTroService.ACTION_IN_PROGRESS.get());
        Vpnengine.stop();
        // Resets the shared snapshot to IDLE so stage and error asserts see only what this test
        // causes.
        VpnStateStore.snapshot = new VpnSnapshot(VpnStage.IDLE, null, null, 0, 0, 0, 0, 0, 0, false);
        StandInKeyStore.install();
    }

    @After
    public void tearDown() {
        for (ServiceController<MitaTroService> c : controllers) c.destroy();
    }

    @Test
    public void startWithoutValidProfileEndsInErrorWithProfileText() {
        online(cm.getActiveNetwork());
        ServiceController<MitaTroService> c = service(MitaTroService.ACTION_START);
        CountDownLatch hold = new CountDownLatch(1); // keeps the attempt queued while the notification is read
        // The task occupies the scheduler until the latch opens, so the attempt queued by
        // startCommand cannot fail and drop the foreground notification before it is read.
        c.get().scheduler.execute(() -> await(hold));
        MitaTroService svc = c.startCommand(0, 1).get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        hold.countDown();
        // While the attempt is pending the notification reads as connecting, and its first action
        // sends ACTION_STOP.
        assertEquals(svc.getString(R.string.notification_connecting), text(n));
        assertEquals(MitaTroService.ACTION_STOP, shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());

        // No profile is stored, so the attempt fails its profile check, stops the service and
        // clears the reconnect flag without ever broadcasting CONNECTED.
        waitFor(() -> shadowOf(svc).isStoppedBySelf());
        assertEquals(VpnStage.ERROR, VpnStateStore.snapshot.stage);
        assertEquals(svc.getString(R.string.profile_invalid), VpnStateStore.snapshot.error);
        assertFalse(reconnect());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertFalse(stages().contains("CONNECTED"));
    }

    @Test
    public void stopEndsIdleWithForegroundRemoved() {
        MitaTroService svc = waitingForNetwork();
        waitFor(() -> !MitaTroService.ACTION_IN_PROGRESS.get());
        controllers.get(0).withIntent(new Intent(app, MitaTroService.class).setAction(MitaTroService.ACTION_STOP)).startCommand(0, 2);
        // Checked before waiting: STOP has already cleared the reconnect flag when startCommand
        // returns, ahead of the worker's engine stop.
        assertFalse(reconnect());

        // The worker stops the engine, then the ServiceTask finishes on the main thread.
        waitFor(() -> shadowOf(svc).isStoppedBySelf());
        List<String> stages = stages();
        // Only the last two stages are compared, because the broadcasts from the earlier START
        // come first in the list.
        assertEquals(Arrays.asList("STOPPING", "IDLE"), stages.subList(stages.size() - 2, stages.size()));
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertTrue(shadowOf(svc).getNotificationShouldRemoved());
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void bootRestartRefusedWithoutReconnectOrValidProfile() {
        // A null prepare result makes VpnService.prepare report permission as granted, so only the
        // reconnect flag and the profile decide the outcome.
        ShadowVpnService.setPrepareResult(null);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Confirms a receiver is registered for BOOT_COMPLETED; otherwise the null asserts below
        // would pass without testing anything.
        assertFalse(shadowOf(app).getReceiversForIntent(boot).isEmpty());

        // Stores a profile secret that the receiver treats as invalid once it reads it.
        new UpdateManager(app, 1).storeSecret("profile", "{\"payload\":\"e30=\",\"signature\":\"AAAA\"}");
        app.sendBroadcast(boot);
        // Broadcast delivery runs on the main looper, so it is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(new UpdateManager(app, 1).readSecret("profile")); // reconnect off: not even read

        // With reconnect on, the receiver reads the profile, rejects it and deletes it, and still
        // starts no service.
        prefs().edit().putBoolean("reconnect", true).commit();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(new UpdateManager(app, 1).readSecret("profile")); // unsigned profile dropped
    }

    @Test
    public void networkBackWhileWaitingReconnectsAfter8s() throws Exception {
        MitaTroService svc = waitingForNetwork();
        Network net = cm.getActiveNetwork();
        online(net);
        // After the network gains internet capability, onAvailable is called on the registered
        // callback; the service schedules a new series about 8 s out instead of connecting at
        // once.
        callback().onAvailable(net);
        ScheduledFuture f = svc.networkReconnectFuture;
        assertDelay(8000, f);
        // Blocks up to 10 s for the scheduled task to run on the service's scheduler.
        f.get(10, TimeUnit.SECONDS);
        assertTrue(logged("Новая серия подключения: сеть восстановлена"));
        waitFor(() -> VpnStateStore.snapshot.stage == VpnStage.ERROR); // the new series meets the profile check
    }

    @Test
    public void networkLostWaitsForNetworkAfter4s() throws Exception {
        Network net = cm.getActiveNetwork();
        online(net);
        MitaTroService svc = service(null).get();
        prefs().edit().putBoolean("reconnect", true).commit();
        svc.scheduleReconnectAt(System.currentTimeMillis() + 90_000L);
        // Empty capabilities remove the internet capability, so the network no longer counts as
        // online when onLost arrives.
        shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance());
        callback().onLost(net);
        assertNull(svc.underlyingNetwork);
        assertFalse(svc.reconnectFuture.isCancelled()); // the expiry timer survives a loss
        // The wait for a new network is scheduled about 4 s out.
        assertDelay(4000, svc.networkReconnectFuture);
        String waiting = svc.getString(R.string.notification_waiting_network);
        waitFor(() -> waiting.equals(text(shadowOf(svc).getLastForegroundNotification())));
        assertEquals(VpnStage.WAITING_NETWORK, VpnStateStore.snapshot.stage);
    }

    @Test
    public void changedNetworkWhileConnectedKeepsTunnel() {
        Network first = cm.getActiveNetwork();
        online(first);
        MitaTroService svc = service(null).get();
        prefs().edit().putBoolean("reconnect", true).commit();
        // Marks the tunnel as up without running a connect, so only the network callbacks act on
        // it.
        svc.tunnelActive = true;
        callback().onLost(first);
        // Picks whichever of the shadow's first two networks is not the active one.
        Network second = cm.getAllNetworks()[0].equals(first) ? cm.getAllNetworks()[1] : cm.getAllNetworks()[0];
        online(second);
        callback().onAvailable(second);
        assertEquals(second, svc.underlyingNetwork);
        assertTrue(svc.networkReconnectFuture.isCancelled());
        assertTrue(svc.tunnelActive);
        // No state broadcast at all: under an active tunnel, a network change moves the underlying
        // network without a new stage.
        assertTrue(stages().isEmpty());
    }

    @Test
    public void healthProbeSwitchesRouteAfterThreeFailuresUnlessTrafficFlows() throws Exception {
        online(cm.getActiveNetwork());
        MitaTroService svc = service(null).get();
        prefs().edit().putBoolean("reconnect", true).commit();
        // A loopback listener with backlog 1 gives both routes a port that accepts connections,
        // and their probe endpoints point at it.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VpnRoute a = route("a", server.getLocalPort());
            VpnRoute b = route("b", server.getLocalPort());
            VpnProfile p = profile(Arrays.asList(a, b), "1.1.1.1", true);
            svc.tunnelActive = true;
            // Route b is current and already has two failures counted, one short of a switch.
            svc.currentRouteId = "b";
            svc.probeFailures = 2;
            Vpnengine.start(CONFIG, 0);
            // With the engine running the probe succeeds, which resets the failure count and
            // schedules the next probe about 60 s out.
            svc.probeRoute(p, b, 1); // answers
            assertEquals(0, svc.probeFailures);
            assertDelay(60_000, svc.probeFuture);

            Vpnengine.stop(); // probes now fail
            // Advances the main looper's clock by 40 s, so SystemClock.elapsedRealtime is past 31
            // s and the lastTrafficAt values set below stay positive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            // Traffic 29 s ago: the failed probe is not counted, because traffic that recent keeps
            // the tunnel counted as live.
            svc.lastTrafficAt = SystemClock.elapsedRealtime() - 29_000L;
            svc.probeRoute(p, b, 1);
            assertEquals(0, svc.probeFailures);
            assertTrue(svc.tunnelActive);

            // At 31 s without traffic, failures count again: two probes bring the count to 2 and
            // shorten the next probe to about 10 s.
            svc.lastTrafficAt = SystemClock.elapsedRealtime() - 31_000L;
            svc.probeRoute(p, b, 1);
            svc.probeRoute(p, b, 1);
            assertEquals(2, svc.probeFailures);
            assertDelay(10_000, svc.probeFuture);
            // The third failure drops the tunnel and moves from b at index 1 past the end back to
            // index 0, broadcasting CONNECTING with a connect about 3 s out.
            svc.probeRoute(p, b, 1);
            assertFalse(svc.tunnelActive);
            assertEquals(0, svc.routeIndex); // wrapped around
            assertEquals("CONNECTING", last(stages()));
            assertDelay(3000, svc.connectFuture);
        }
    }

    @Test
    @Config(shadows = UidTraffic.class)
    public void trafficMonitorPutsSpeedsIntoBroadcastAndNotification() {
        MitaTroService svc = service(null).get();
        svc.tunnelActive = true;
        // A CONNECTED snapshot with a route name, so the monitor's broadcast carries that stage
        // and name.
        VpnStateStore.snapshot = new VpnSnapshot(VpnStage.CONNECTED, null, "Маршрут", 1, 2, 0, 0, 0, 0, false);
        UidTraffic.rx = 1000;
        UidTraffic.tx = 500;
        // The first read of the counters (1000 and 500) is the baseline; the increments below are
        // what the monitor sees over the next 2 s.
        svc.startTrafficMonitor();
        UidTraffic.rx += 250_000;
        UidTraffic.tx += 2_500;
        // Over 2 s, 250 000 received bytes give 125 000 B/s and 2 500 sent bytes give 1 250 B/s;
        // in bits that is 1 000 000 and 10 000 bit/s, shown as 1.00 Мбит/с and 10.0 Кбит/с.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NotificationManager nm = svc.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(nm).getNotification(MitaTroService.NOTIFICATION_ID) != null);

        Intent state = lastState();
        assertEquals("CONNECTED", state.getStringExtra("stage"));
        assertEquals(125_000L, state.getLongExtra("download_bytes_per_second", 0));
        assertEquals(1_250L, state.getLongExtra("upload_bytes_per_second", 0));
        assertEquals("Маршрут", state.getStringExtra("route_name"));
        Notification n = shadowOf(nm).getNotification(MitaTroService.NOTIFICATION_ID);
        assertEquals(svc.getString(R.string.notification_speed, "1.00 Мбит/с", "10.0 Кбит/с"), text(n));
        // Bytes moved, so the monitor records the traffic time that the health probe later reads.
        assertTrue(svc.lastTrafficAt > 0);
    }

    @Test
    public void expiryTimerStopsWithExpiredTextWhenNotRenewed() {
        online(cm.getActiveNetwork());
        MitaTroService svc = service(null).get();
        prefs().edit().putBoolean("reconnect", true).commit();
        svc.scheduleReconnectAt(System.currentTimeMillis() + 90_000L);
        // With 90 s requested, assertDelay accepts any remaining delay from 88 001 to 90 000 ms.
        assertDelay(90_000, svc.reconnectFuture);
        svc.scheduleReconnectAt(System.currentTimeMillis() - 1000L); // past: runs at once
        // The expired timer stops the service with ERROR and the expired-profile text, and turns
        // reconnect off.
        waitFor(() -> shadowOf(svc).isStoppedBySelf());
        assertEquals(VpnStage.ERROR, VpnStateStore.snapshot.stage);
        assertEquals(svc.getString(R.string.profile_expired), VpnStateStore.snapshot.error);
        assertFalse(reconnect());
    }

    @Test
    public void buildTunnelConfiguresInterfaceAndExcludedApps() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = browser.packageName;
        shadowOf(app.getPackageManager()).installPackage(browser);
        // The set holds a padded installed name, an uninstalled name and an empty entry: the
        // padding is trimmed, the missing app is skipped with a log line and the empty entry is
        // ignored.
        app.getSharedPreferences("split_tunneling", 0).edit().putStringSet("excluded_packages",
                new HashSet<>(Arrays.asList(" org.example.browser ", "org.example.gone", ""))).commit();
        MitaTroService svc = service(null).get();

        // With IPv6 on, the interface gets a /30 IPv4 and a /126 IPv6 address, default routes for
        // both families and both DNS servers in order.
        ParcelFileDescriptor tun = svc.buildTunnel(Arrays.asList("1.1.1.1", "2606:4700::1111"), 1400, true);
        assertNotNull(tun);
        Vpnengine.start(CONFIG, (long) tun.getFd());
        VpnConfig cfg = ShadowVpnServiceBuilder.lastConfig;
        assertEquals(1400, cfg.mtu);
        // ip() writes literals in Java's form, so the IPv6 default route is compared as
        // 0:0:0:0:0:0:0:0/0.
        assertEquals(Arrays.asList(ip("10.88.0.2") + "/30", ip("fd42:42:42::2") + "/126"), addresses(cfg));
        assertEquals(Arrays.asList(ip("0.0.0.0") + "/0", ip("::") + "/0"), destinations(cfg));
        assertEquals(Arrays.asList("1.1.1.1", ip("2606:4700::1111")), cfg.dnsServers);
        // The app's own package is excluded after the user's choices.
        assertEquals(Arrays.asList("org.example.browser", app.getPackageName()), cfg.disallowedApplications);
        assertTrue(logged("Пропущено отсутствующее приложение: org.example.gone"));

        // With IPv6 off, only the IPv4 address and route remain, and the service logs that it runs
        // over IPv4 only.
        svc.buildTunnel(Arrays.asList("9.9.9.9"), 1280, false);
        cfg = ShadowVpnServiceBuilder.lastConfig;
        assertEquals(Arrays.asList(ip("10.88.0.2") + "/30"), addresses(cfg));
        assertEquals(Arrays.asList(ip("0.0.0.0") + "/0"), destinations(cfg));
        assertTrue(logged("VPN работает только через IPv4"));
    }

    // --- helpers ---

    private ServiceController<MitaTroService> service(String action) {
        // A null action builds the service with no intent; create() runs only onCreate, so no
        // start command is issued.
        Intent intent = action == null ? null : new Intent(app, MitaTroService.class).setAction(action);
        ServiceController<MitaTroService> c = Robolectric.buildService(MitaTroService.class, intent).create();
        controllers.add(c);
        return c;
    }

    /** START with no usable network: the attempt waits for one. */
    private MitaTroService waitingForNetwork() {
        // Called without online(), so the active network lacks internet capability and the START
        // attempt parks in WAITING_NETWORK with reconnect turned on.
        MitaTroService svc = service(MitaTroService.ACTION_START).startCommand(0, 1).get();
        String waiting = svc.getString(R.string.notification_waiting_network);
        waitFor(() -> waiting.equals(text(shadowOf(svc).getLastForegroundNotification())));
        assertEquals(VpnStage.WAITING_NETWORK, VpnStateStore.snapshot.stage);
        assertTrue(reconnect());
        return svc;
    }

    private void online(Network network) {
        // INTERNET and NOT_VPN together make the network usable as the underlying network; the
        // empty capabilities used elsewhere take that away.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    private VpnNetworkCallback callback() {
        // Returns the first VpnNetworkCallback registered with the shadow, failing the test if the
        // service registered none.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            if (cb instanceof VpnNetworkCallback) return (VpnNetworkCallback) cb;
        }
        throw new AssertionError("network callback not registered");
    }

    private static VpnRoute route(String id, int port) {
        return new VpnRoute(id, "Маршрут " + id, CONFIG, new ProbeEndpoint("127.0.0.1", port, "/"));
    }

    private static VpnProfile profile(List<VpnRoute> routes, String dns, boolean ipv6) {
        // Valid for one hour from now, with one DNS server and MTU 1400.
        return new VpnProfile("p1", 1, "Профиль", Instant.now().plusSeconds(3600), routes, Arrays.asList(dns), 1400, ipv6,
                new ConnectionPolicy(2, 3, 8, 60, 3, 4000));
    }

    private SharedPreferences prefs() {
        // The same preferences file holds the reconnect flag that reconnect() reads.
        return app.getSharedPreferences("mitatro.secure.v1", 0);
    }

    private boolean reconnect() {
        return prefs().getBoolean("reconnect", false);
    }

    private List<String> stages() {
        List<String> out = new ArrayList<>();
        // Iterates over a copy of the broadcast list, because service threads may still be sending
        // broadcasts during the loop.
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ("ru.mitatro.app.STATE_CHANGED".equals(i.getAction())) out.add(i.getStringExtra("stage"));
        }
        return out;
    }

    private Intent lastState() {
        Intent last = null;
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ("ru.mitatro.app.STATE_CHANGED".equals(i.getAction())) last = i;
        }
        return last;
    }

    private static <T> T last(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static boolean logged(String message) {
        // Scans messageLog while holding the VpnStateStore.INSTANCE monitor, so appends made under
        // the same lock cannot interleave with the scan.
        synchronized (VpnStateStore.INSTANCE) {
            for (Object e : VpnStateStore.messageLog) {
                if (((VpnDiagnosticEvent) e).message.equals(message)) return true;
            }
        }
        return false;
    }

    private static String text(Notification n) {
        // A missing text becomes the string null, which never equals a resource string.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String ip(String literal) throws Exception {
        // Java writes IPv6 addresses in full form, e.g. fd42:42:42::2 becomes
        // fd42:42:42:0:0:0:0:2, so expected values match what VpnConfig reports.
        return InetAddress.getByName(literal).getHostAddress();
    }

    private static List<String> addresses(VpnConfig cfg) {
        List<String> out = new ArrayList<>();
        for (android.net.LinkAddress a : cfg.addresses) out.add(a.getAddress().getHostAddress() + "/" + a.getPrefixLength());
        return out;
    }

    private static List<String> destinations(VpnConfig cfg) {
        List<String> out = new ArrayList<>();
        for (android.net.RouteInfo r : cfg.routes) {
            out.add(r.getDestination().getAddress().getHostAddress() + "/" + r.getDestination().getPrefixLength());
        }
        return out;
    }

    private static void assertDelay(long expectedMillis, ScheduledFuture f) {
        long delay = f.getDelay(TimeUnit.MILLISECONDS);
        // The remaining delay must lie in (expected - 2000, expected], so 8000 accepts 6001 to
        // 8000 ms, allowing for time passed since scheduling.
        assertTrue("delay " + delay, delay <= expectedMillis && delay > expectedMillis - 2000);
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 10 s, so a latch that is never released cannot hold the scheduler
            // forever; an interrupt is passed on by restoring the flag.
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s, idling the main looper each round so results the worker posts
        // there get handled, then sleeps 10 ms to let background threads run.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
