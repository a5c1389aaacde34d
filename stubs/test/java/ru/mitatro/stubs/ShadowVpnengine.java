// Stand-in for the native engine behind ru.mitatro.engine.vpnengine.Vpnengine (xray-core through
// gomobile's libgojni, not available here): a Robolectric shadow of its static initializer and natives.
// start/stop keep a running state, validate parses the config JSON, probe needs a running engine and
// makes a TCP connect to the probe address (loopback only).
package ru.mitatro.stubs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import ru.mitatro.engine.vpnengine.Vpnengine;

@Implements(Vpnengine.class)
public class ShadowVpnengine {
    private static volatile boolean running;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void start(String config, long tunFd) {
        validate(config);
        running = true;
    }

    @Implementation
    protected static void stop() {
        running = false;
    }

    @Implementation
    protected static String version() {
        return "stand-in engine";
    }

    @Implementation
    protected static void validate(String config) {
        try {
            new JSONObject(config);
        } catch (Exception e) {
            throw new IllegalArgumentException("invalid config: " + e.getMessage(), e);
        }
    }

    @Implementation
    protected static void probe(String host, long port, String path, long timeoutMillis) {
        if (!running) {
            throw new IllegalStateException("engine is not running");
        }
        try {
            InetAddress address = InetAddress.getByName(host);
            if (!address.isLoopbackAddress()) {
                throw new IllegalStateException("probe to " + host + " refused: stand-in reaches loopback only");
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, (int) port), (int) timeoutMillis);
            }
        } catch (java.net.SocketTimeoutException e) {
            throw new IllegalStateException("i/o timeout", e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    @Resetter
    public static void reset() {
        running = false;
    }
}
