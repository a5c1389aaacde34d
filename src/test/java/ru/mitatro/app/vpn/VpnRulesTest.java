/*
 * Tests route validation, config patching, error classification and bitrate text in VpnUtilsKt.
 * Each validation case builds a small engine config with config() and changes one field through
 * the tun, stream or tls helpers. It then passes the config to validateRoute through reject(),
 * which turns the thrown message into a return value, with null meaning accepted. The patch test
 * feeds each output back in to show which changes are applied only once and which are undone.
 */
package ru.mitatro.app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.update.VpnUtilsKt;
import app.vpn.ProbeEndpoint;
import app.vpn.VpnRoute;
import app.vpn.runtime.VpnFailureKind;

/** Route checks, config patching, error classes and speed text of the service side. */
@RunWith(RobolectricTestRunner.class)
public class VpnRulesTest {

    @Test
    public void validateRouteChecksIdAndName() throws Exception {
        // A reality config carries no tlsSettings, so only the id and name are under test here.
        JSONObject ok = config("xhttp", "reality");
        // Ids may hold dots, dashes and underscores; an empty id, a 33-character id and one with a
        // space are refused.
        assertNull(reject("route-1.a_b", "Маршрут", ok));
        assertEquals("invalid route id", reject("", "Маршрут", ok));
        assertEquals("invalid route id", reject("a23456789012345678901234567890123", "Маршрут", ok));
        assertEquals("invalid route id", reject("a b", "Маршрут", ok));
        assertEquals("invalid route display name", reject("a", "", ok));
        // Builds 65 x characters; a name that long is refused, as is an empty one.
        assertEquals("invalid route display name", reject("a", new String(new char[65]).replace('\0', 'x'), ok));
    }

    @Test
    public void validateRouteAcceptsOnlyApprovedTransports() throws Exception {
        assertNull(reject(config("xhttp", "tls")));
        // config() gives the ws route a Host header of " VPN.example" against the TLS name
        // vpn.example, and it passes, so the host match ignores case and surrounding spaces.
        assertNull(reject(config("ws", "tls")));
        assertEquals("profile outbound must use an approved secure transport", reject(config("grpc", "tls")));
        assertEquals("profile outbound must use an approved secure transport", reject(config("ws", "none")));

        JSONObject noH2 = config("xhttp", "tls");
        // Replacing the ALPN list with http/1.1 alone on an xhttp route is refused.
        tls(noH2).put("alpn", new JSONArray().put("http/1.1"));
        assertEquals("profile transport requires ALPN h2", reject(noH2));
        JSONObject insecure = config("ws", "tls");
        tls(insecure).put("allowInsecure", true);
        assertEquals("profile TLS verification cannot be disabled", reject(insecure));
        JSONObject badName = config("xhttp", "tls");
        // A space makes the server name invalid.
        tls(badName).put("serverName", "vpn example");
        assertEquals("profile TLS server name is invalid", reject(badName));
        JSONObject otherHost = config("ws", "tls");
        // A Host header naming another domain is refused, unlike the padded mixed-case one that
        // config() sets.
        stream(otherHost).getJSONObject("wsSettings").put("headers", new JSONObject().put("Host", "other.example"));
        assertEquals("profile WebSocket host must match the TLS server name", reject(otherHost));
        JSONObject badMode = config("xhttp", "tls");
        stream(badMode).getJSONObject("xhttpSettings").put("mode", "burst");
        assertEquals("profile XHTTP mode is invalid", reject(badMode));
    }

    @Test
    public void validateRouteRejectsBypassAndTunChanges() throws Exception {
        // A rule sending traffic to a tag other than proxy counts as a bypass, even next to a
        // proxy rule.
        JSONObject bypass = config("xhttp", "reality").put("routing", new JSONObject().put("rules",
                new JSONArray().put(new JSONObject().put("outboundTag", "proxy")).put(new JSONObject().put("outboundTag", "direct"))));
        assertEquals("profile contains a bypass route", reject(bypass));
        JSONObject mtu = config("xhttp", "reality");
        // The profile's own TUN MTU must stay 1500; patchXrayConfig sets the VPN MTU later.
        tun(mtu).put("mtu", 1400);
        assertEquals("profile TUN MTU must be 1500", reject(mtu));
        JSONObject routes = config("xhttp", "reality");
        tun(routes).put("autoSystemRoutingTable", true);
        assertEquals("Android profile cannot manage system routes", reject(routes));
        JSONObject twoOut = config("xhttp", "reality");
        // Adding a freedom outbound tagged direct makes two outbounds, which is refused.
        twoOut.getJSONArray("outbounds").put(new JSONObject().put("protocol", "freedom").put("tag", "direct"));
        assertEquals("profile must contain one full-tunnel outbound", reject(twoOut));
    }

    @Test
    public void patchXrayConfigSetsMtuForcesMuxAndBlocksIpv6Once() throws Exception {
        String base = config("xhttp", "reality").toString();
        // 1279 and 1501 lie just outside the accepted range; 1280 and 1500 are used below as valid
        // values.
        for (int mtu : new int[]{1279, 1501}) {
            try {
                VpnUtilsKt.patchXrayConfig(base, mtu, true);
                throw new AssertionError("mtu " + mtu + " accepted");
            } catch (IllegalArgumentException e) {
                assertEquals("VPN MTU is outside the safe range", e.getMessage());
            }
        }
        JSONObject withMux = config("xhttp", "reality");
        withMux.getJSONArray("outbounds").getJSONObject(0).put("mux", new JSONObject().put("enabled", false).put("concurrency", 8));
        // An explicitly disabled mux with concurrency 8 is overridden: enabled, concurrency -1 and
        // xudpConcurrency 16.
        JSONObject once = new JSONObject(VpnUtilsKt.patchXrayConfig(withMux.toString(), 1280, false));
        assertEquals(1280, tun(once).getInt("mtu"));
        JSONObject mux = once.getJSONArray("outbounds").getJSONObject(0).getJSONObject("mux");
        assertTrue(mux.getBoolean("enabled"));
        assertEquals(-1, mux.getInt("concurrency"));
        assertEquals(16, mux.getInt("xudpConcurrency"));

        // Patching again with IPv6 off still leaves one block outbound and one ::/0 rule, so the
        // IPv6 block is added only once.
        JSONObject twice = new JSONObject(VpnUtilsKt.patchXrayConfig(once.toString(), 1500, false));
        assertEquals(2, twice.getJSONArray("outbounds").length());
        assertEquals("compat-ipv6-block", twice.getJSONArray("outbounds").getJSONObject(1).getString("tag"));
        JSONArray rules = twice.getJSONObject("routing").getJSONArray("rules");
        assertEquals(1, rules.length());
        assertEquals("::/0", rules.getJSONObject(0).getJSONArray("ip").getString(0));

        // Patching with IPv6 on removes the block outbound and its rule.
        JSONObject v6 = new JSONObject(VpnUtilsKt.patchXrayConfig(twice.toString(), 1500, true));
        assertEquals(1, v6.getJSONArray("outbounds").length());
        assertEquals(0, v6.getJSONObject("routing").getJSONArray("rules").length());
    }

    @Test
    public void classifyErrorTakesFirstMatchingGroup() {
        // Groups are tried in order, so a message naming both an unreachable network and a timeout
        // is NO_NETWORK.
        assertEquals(VpnFailureKind.NO_NETWORK, VpnUtilsKt.classifyError("connect: Network is unreachable (timeout)"));
        assertEquals(VpnFailureKind.DNS, VpnUtilsKt.classifyError("Unable to resolve host vpn.example"));
        assertEquals(VpnFailureKind.TIMEOUT, VpnUtilsKt.classifyError("TLS handshake timed out"));
        assertEquals(VpnFailureKind.CONNECTION_INTERRUPTED, VpnUtilsKt.classifyError("EOF"));
        // Only the bare capital EOF counts as an interruption; a lowercase eof inside a longer
        // message stays UNKNOWN.
        assertEquals(VpnFailureKind.UNKNOWN, VpnUtilsKt.classifyError("eof in stream"));
        assertEquals(VpnFailureKind.SERVER_UNAVAILABLE, VpnUtilsKt.classifyError("Connection refused"));
        assertEquals(VpnFailureKind.SECURE_CONNECTION, VpnUtilsKt.classifyError("bad certificate"));
        assertEquals(VpnFailureKind.VPN_PERMISSION, VpnUtilsKt.classifyError("Permission denied"));
        // The device-limit group is checked before the general 403 access group.
        assertEquals(VpnFailureKind.DEVICE_LIMIT, VpnUtilsKt.classifyError("HTTP 403: device limit reached"));
        assertEquals(VpnFailureKind.ACCESS, VpnUtilsKt.classifyError("HTTP 403 Forbidden"));
        assertEquals(VpnFailureKind.PROFILE, VpnUtilsKt.classifyError("invalid config: unexpected token"));
        assertEquals(VpnFailureKind.PROFILE, VpnUtilsKt.classifyError("Срок доступа истёк"));
        assertEquals(VpnFailureKind.UNKNOWN, VpnUtilsKt.classifyError("engine is not running"));
    }

    @Test
    public void formatBitrateUsesDecimalBitUnits() {
        // Bytes per second times 8 gives bits: 124 B/s is 992 bit/s, while 125 B/s reaches 1000
        // and switches to Кбит/с; negative input shows as 0.
        assertEquals("0 бит/с", VpnUtilsKt.formatBitrate(-5));
        assertEquals("992 бит/с", VpnUtilsKt.formatBitrate(124));
        assertEquals("1.00 Кбит/с", VpnUtilsKt.formatBitrate(125));
        // 1500 B/s is 12 000 bit/s, shown with three significant digits, as are 100 and 1.00 in
        // the lines around it.
        assertEquals("12.0 Кбит/с", VpnUtilsKt.formatBitrate(1500));
        assertEquals("100 Мбит/с", VpnUtilsKt.formatBitrate(12_500_000));
        // 125 000 000 B/s is 1 000 000 000 bit/s, the first value shown in Гбит/с.
        assertEquals("1.00 Гбит/с", VpnUtilsKt.formatBitrate(125_000_000));
    }

    private static JSONObject config(String network, String security) throws JSONException {
        JSONObject stream = new JSONObject().put("network", network).put("security", security);
        // Only tls configs get tlsSettings; xhttp asks for ALPN h2 and ws for http/1.1, and the
        // validator accepts each.
        if ("tls".equals(security)) {
            stream.put("tlsSettings", new JSONObject().put("serverName", "vpn.example")
                    .put("alpn", new JSONArray().put("xhttp".equals(network) ? "h2" : "http/1.1")));
        }
        if ("xhttp".equals(network)) stream.put("xhttpSettings", new JSONObject().put("path", "/x"));
        if ("ws".equals(network)) {
            // The Host header is padded and mixed case, and matches the TLS name vpn.example only
            // after normalizing.
            stream.put("wsSettings", new JSONObject().put("path", "/ws").put("headers", new JSONObject().put("Host", " VPN.example")));
        }
        // The tun inbound starts at MTU 1500, the value validateRoute requires.
        return new JSONObject()
                .put("inbounds", new JSONArray().put(new JSONObject().put("protocol", "tun").put("tag", "tun")
                        .put("settings", new JSONObject().put("name", "tun0").put("mtu", 1500))))
                .put("outbounds", new JSONArray().put(new JSONObject().put("protocol", "vless").put("tag", "proxy")
                        .put("streamSettings", stream)));
    }

    private static JSONObject tun(JSONObject config) throws JSONException {
        return config.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings");
    }

    private static JSONObject stream(JSONObject config) throws JSONException {
        return config.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings");
    }

    private static JSONObject tls(JSONObject config) throws JSONException {
        return stream(config).getJSONObject("tlsSettings");
    }

    private static String reject(JSONObject config) {
        return reject("r1", "Маршрут", config);
    }

    private static String reject(String id, String name, JSONObject config) {
        try {
            VpnUtilsKt.validateRoute(new VpnRoute(id, name, config.toString(), new ProbeEndpoint("127.0.0.1", 443, "/")));
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }
}
