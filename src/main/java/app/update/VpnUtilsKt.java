/*
 * Turns a signed JSON envelope into a validated VpnProfile. It checks an EC signature, then the
 * payload's fields, DNS list, routes and connection policy. validateRoute, validateTlsServerName
 * and parseProbeTarget vet each route's proxy config and probe target. patchXrayConfig rewrites a
 * route config for a given MTU and IPv6 setting, and classifyError maps error text to a
 * VpnFailureKind. The other methods parse an account JSON, format bitrates, stop the VPN service,
 * and supply small set, range, base64, character and closing helpers. There are no fields, so no
 * state is shared, and failed parsing or validation surfaces as an exception, never as a null
 * result.
 */
package app.update;

import android.content.Context;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.EmptySet;
import kotlin.jvm.internal.ClassReference;
import kotlin.reflect.KClass;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.mitatro.app.vpn.MitaTroService;

import app.api.AccountInfo;
import kotlin.jvm.internal.Intrinsics;
import app.vpn.ConnectionPolicy;
import app.vpn.ProbeEndpoint;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;
import app.vpn.runtime.VpnFailureKind;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import kotlin.Result;
import result.ResultUtils;
import text.StringUtils;

/**
 * Holds only static methods and no fields; being abstract, it cannot be instantiated directly.
 */
public abstract class VpnUtilsKt {

    /**
     * Returns 0..count-1, e.g. 3 gives 0..2. A count of 0 or less yields a range whose last is
     * below its first, which IntRange treats as empty, so loops over it run zero times. The
     * MIN_VALUE guard stops count - 1 from overflowing to Integer.MAX_VALUE and producing a huge
     * range.
     */
    public static IntRange zeroUntil(int count) {
        if (count <= Integer.MIN_VALUE) {
            return IntRange.Companion.getEMPTY();
        }
        return new IntRange(0, count - 1);
    }

    /**
     * Zero values give the shared empty set and one value gives an immutable singleton. Two or
     * more give a LinkedHashSet that keeps first-seen order and drops duplicates, e.g.
     * ("a","b","a") gives [a, b].
     */
    public static Set setOf(Object... values) {
        int count = values.length;
        if (count != 0) {
            if (count != 1) {
                Set result = new LinkedHashSet(calculateInitialCapacity(values.length));
                for (Object value : values) {
                    result.add(value);
                }
                return result;
            }
            Set result = Collections.singleton(values[0]);
            Intrinsics.checkNotNullExpressionValue(result, "singleton(...)");
            return result;
        }
        return EmptySet.INSTANCE;
    }

    /**
     * Copies chunks of up to 8192 chars until read returns -1; an empty reader yields "". The
     * reader is left open for the caller to close.
     */
    public static final String readAllText(BufferedReader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        for (int length = reader.read(buffer); length >= 0; length = reader.read(buffer)) {
            writer.write(buffer, 0, length);
        }
        String result = writer.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    /**
     * Sizes a hash set so count entries fit under a 0.75 load factor without rehashing: 0 gives 1,
     * 2 gives 3, 4 gives (int)(5.33+1)=6, 12 gives 17. Negative counts pass through unchanged.
     * Counts of 2^30 or more give Integer.MAX_VALUE because the float division would exceed int
     * range.
     */
    public static int calculateInitialCapacity(int count) {
        if (count < 0) {
            return count;
        }
        if (count < 3) {
            return count + 1;
        }
        if (count < 1073741824) {
            return (int) ((count / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Identical chars match at once. With ignoreCase, chars also match when their upper-case forms
     * agree or, failing that, when the lower-case forms of those upper-case forms agree, which
     * catches letters whose case mappings are not symmetric.
     */
    public static final boolean equalsChar(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        if (upperFirst != upperSecond) {
            return Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
        }
        return true;
    }

    /**
     * Closes the closeable. If a primary exception is already in flight, any failure from close
     * is attached to primary as suppressed instead of replacing it. A failure from close propagates
     * only when primary is null. Nothing happens for a null closeable.
     */
    public static final void closeAndAddSuppressed(Closeable closeable, Throwable primary) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable != null) {
            if (primary == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable closeFailure) {
                // A Throwable cannot suppress itself, so the case where close rethrows primary is
                // skipped.
                if (primary != closeFailure) {
                    primary.addSuppressed(closeFailure);
                }
            }
        }
    }

    /**
     * Clamps into the inclusive range, e.g. 10 in 0..4 gives 4 and -3 gives 0. An empty range such
     * as 0..-1 has no value to return, so it throws instead.
     */
    public static int coerceInRange(int value, IntRange range) {
        if (!range.isEmpty()) {
            if (value < range.getFirst()) {
                return range.getFirst();
            }
            if (value > range.getLast()) {
                return range.getLast();
            }
            return value;
        }
        throw new IllegalArgumentException("Cannot coerce value to an empty range: " + range + ".");
    }


    /**
     * Combining both tests catches ordinary whitespace such as tab and newline as well as Unicode
     * space separators like the no-break space, which isWhitespace alone does not report.
     */
    public static boolean isSpaceLike(char ch) {
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    /**
     * The payload is parsed only after its signature verifies. Fields are then read first and
     * checked in a fixed order, so the first failing rule decides the exception and its message.
     * Any exception, including JSONException for a missing or mistyped key, is rethrown unchanged
     * through sneakyThrow.
     */
    public static VpnProfile parseSignedProfile(String str) {
        try {
            Intrinsics.checkNotNullParameter(str, "envelopeJson");
            JSONObject jSONObject = new JSONObject(str);
            String string = jSONObject.getString("payload");
            String string2 = jSONObject.getString("signature");
            // Both values may use the URL-safe or the standard base64 alphabet, and line breaks
            // inside them are ignored.
            byte[] bArrDecodeBase64Bytes = decodeBase64Bytes(string);
            byte[] bArrDecodeBase64Bytes2 = decodeBase64Bytes(string2);
            boolean zVerify;
            // An empty payload or signature counts as a failed verification instead of reaching
            // Signature, and so ends in the same "profile signature is invalid" error.
            if (bArrDecodeBase64Bytes.length == 0 || bArrDecodeBase64Bytes2.length == 0
                    || StringUtils.isBlank("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEv64s71qGwYs4kN2TO6yT7FuKsMUPCIhyI94x+bZDz+TtdZL8uqOu9XL2i8g8fh4jNfydYSE82RUI1GSRTFqZpg==")) {
                zVerify = false;
            } else {
                byte[] bArrDecodeBase64Bytes3 = decodeBase64Bytes("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEv64s71qGwYs4kN2TO6yT7FuKsMUPCIhyI94x+bZDz+TtdZL8uqOu9XL2i8g8fh4jNfydYSE82RUI1GSRTFqZpg==");
                // The constant is loaded as an X.509-encoded EC public key. The signature covers
                // the raw decoded payload bytes, not their base64 text.
                PublicKey publicKeyGeneratePublic = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(bArrDecodeBase64Bytes3));
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initVerify(publicKeyGeneratePublic);
                signature.update(bArrDecodeBase64Bytes);
                zVerify = signature.verify(bArrDecodeBase64Bytes2);
            }
            if (!zVerify) {
                throw new IllegalStateException("profile signature is invalid");
            }
            // The verified bytes are read as UTF-8 JSON, and only schemaVersion 1 is accepted.
            JSONObject jSONObject2 = new JSONObject(new String(bArrDecodeBase64Bytes, StandardCharsets.UTF_8));
            if (!(jSONObject2.getInt("schemaVersion") == 1)) {
                throw new IllegalArgumentException("unsupported profile schema");
            }
            String strTrim = StringsKt.trim(jSONObject2.getString("profileId")).toString();
            long j = jSONObject2.getLong("version");
            String strTrim2 = StringsKt.trim(jSONObject2.getString("displayName")).toString();
            Instant instant = Instant.parse(jSONObject2.getString("expiresAt"));
            JSONArray jSONArray = jSONObject2.getJSONArray("dnsServers");
            IntRange intRangeZeroUntil = zeroUntil(jSONArray.length());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(intRangeZeroUntil, 10));
            IntIterator it = intRangeZeroUntil.iterator();
            while (it.hasNext()) {
                String string3 = jSONArray.getString(it.nextInt());
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                arrayList.add(StringsKt.trim(string3).toString());
            }
            // mtu defaults to 1280 and ipv6Enabled to false when absent; both are range-checked
            // further down.
            int i = jSONObject2.optInt("mtu", 1280);
            boolean zOptBoolean = jSONObject2.optBoolean("ipv6Enabled", false);
            JSONArray jSONArrayOptJSONArray = jSONObject2.optJSONArray("routes");
            List listSingletonListOf;
            // Without a routes array, the profile's top-level config and probe become a single
            // route with id "primary" and the profile's display name, validated like any other
            // route.
            if (jSONArrayOptJSONArray == null) {
                String strDecodeBase64Text = decodeBase64Text(jSONObject2.getString("xrayConfig"));
                JSONObject jSONObject3 = jSONObject2.getJSONObject("probe");
                Intrinsics.checkNotNullExpressionValue(jSONObject3, "getJSONObject(...)");
                ProbeEndpoint probeEndpointParseProbeTarget = parseProbeTarget(jSONObject3);
                listSingletonListOf = singletonListOf(new VpnRoute("primary", strTrim2, strDecodeBase64Text, probeEndpointParseProbeTarget));
                Iterator it2 = listSingletonListOf.iterator();
                while (it2.hasNext()) {
                    validateRoute((VpnRoute) it2.next());
                }
            } else {
                // Each route's displayName falls back to the profile's. Each route is validated as
                // it is built, so a bad route stops parsing before later routes are read.
                IntRange intRangeZeroUntil2 = zeroUntil(jSONArrayOptJSONArray.length());
                ArrayList arrayList2 = new ArrayList(CollectionsKt.collectionSizeOrDefault(intRangeZeroUntil2, 10));
                IntIterator it3 = intRangeZeroUntil2.iterator();
                while (it3.hasNext()) {
                    JSONObject jSONObject4 = jSONArrayOptJSONArray.getJSONObject(it3.nextInt());
                    String strTrim3 = StringsKt.trim(jSONObject4.getString("id")).toString();
                    String strTrim4 = StringsKt.trim(jSONObject4.optString("displayName", strTrim2)).toString();
                    String strDecodeBase64Text2 = decodeBase64Text(jSONObject4.getString("xrayConfig"));
                    JSONObject jSONObject5 = jSONObject4.getJSONObject("probe");
                    Intrinsics.checkNotNullExpressionValue(jSONObject5, "getJSONObject(...)");
                    ProbeEndpoint probeEndpointParseProbeTarget2 = parseProbeTarget(jSONObject5);
                    VpnRoute vpnRoute = new VpnRoute(strTrim3, strTrim4, strDecodeBase64Text2, probeEndpointParseProbeTarget2);
                    validateRoute(vpnRoute);
                    arrayList2.add(vpnRoute);
                }
                listSingletonListOf = arrayList2;
            }
            JSONObject jSONObjectOptJSONObject = jSONObject2.optJSONObject("connectionPolicy");
            ConnectionPolicy connectionPolicy;
            // An absent connectionPolicy gets these defaults without checks; each default lies
            // inside the matching range enforced below.
            if (jSONObjectOptJSONObject == null) {
                connectionPolicy = new ConnectionPolicy(8L, 2L, 60L, 60L, 900L, 1500L);
            } else {
                // A partial object keeps the defaults for missing keys. The policy object is built
                // before the checks but is only returned if all of them pass.
                long jOptLong = jSONObjectOptJSONObject.optLong("probeTimeoutSeconds", 8L);
                long jOptLong2 = jSONObjectOptJSONObject.optLong("initialRetrySeconds", 2L);
                long jOptLong3 = jSONObjectOptJSONObject.optLong("maxRetrySeconds", 60L);
                long jOptLong4 = jSONObjectOptJSONObject.optLong("healthCheckSeconds", 60L);
                long jOptLong5 = jSONObjectOptJSONObject.optLong("primaryRetrySeconds", 900L);
                long jOptLong6 = jSONObjectOptJSONObject.optLong("networkDebounceMillis", 1500L);
                connectionPolicy = new ConnectionPolicy(jOptLong, jOptLong2, jOptLong3, jOptLong4, jOptLong5, jOptLong6);
                // Allowed inclusive ranges are probe timeout 3 to 30 s, initial retry 1 to 60 s,
                // maximum retry from the initial retry up to 300 s, health check 15 to 300 s,
                // primary retry 60 to 3600 s and network debounce 500 to 5000 ms. For example,
                // initialRetrySeconds 10 with maxRetrySeconds 5 fails the third check.
                if (!(3 <= jOptLong && jOptLong < 31)) {
                    throw new IllegalArgumentException("invalid probe timeout");
                }
                if (!(1 <= jOptLong2 && jOptLong2 < 61)) {
                    throw new IllegalArgumentException("invalid initial retry delay");
                }
                if (!(jOptLong2 <= jOptLong3 && jOptLong3 < 301)) {
                    throw new IllegalArgumentException("invalid maximum retry delay");
                }
                if (!(15 <= jOptLong4 && jOptLong4 < 301)) {
                    throw new IllegalArgumentException("invalid health-check interval");
                }
                if (!(60 <= jOptLong5 && jOptLong5 < 3601)) {
                    throw new IllegalArgumentException("invalid primary retry interval");
                }
                if (!(500 <= jOptLong6 && jOptLong6 < 5001)) {
                    throw new IllegalArgumentException("invalid network debounce");
                }
            }
            // After trimming, the profile id must be 1 to 128 chars and the display name 1 to 64
            // chars, and the version must be positive.
            if (!(1 <= strTrim.length() && strTrim.length() < 129)) {
                throw new IllegalArgumentException("invalid profile id");
            }
            if (!(j > 0)) {
                throw new IllegalArgumentException("invalid profile version");
            }
            if (!(1 <= strTrim2.length() && strTrim2.length() < 65)) {
                throw new IllegalArgumentException("invalid display name");
            }
            // Every DNS entry must consist of IP address characters and be accepted by InetAddress
            boolean dnsValid = 1 <= arrayList.size() && arrayList.size() < 3;
            // Only lists of one or two entries are scanned, so an empty list or a third entry
            // leaves dnsValid false. Each entry must be 3 to 45 chars before its characters are
            // tested, and the loop stops at the first entry that fails.
            if (dnsValid) {
                Iterator it4 = arrayList.iterator();
                while (dnsValid && it4.hasNext()) {
                    String dnsServer = (String) it4.next();
                    dnsValid = false;
                    if (3 <= dnsServer.length() && dnsServer.length() < 46) {
                        boolean ipChars = true;
                        for (int charIndex = 0; charIndex < dnsServer.length(); charIndex++) {
                            if (!StringsKt.contains("0123456789abcdefABCDEF.:", dnsServer.charAt(charIndex), false)) {
                                ipChars = false;
                                break;
                            }
                        }
                        if (ipChars) {
                            Object byName;
                            try {
                                byName = InetAddress.getByName(dnsServer);
                            } catch (Throwable th) {
                                // A failed lookup is kept as a Result.Failure, so the entry counts
                                // as invalid instead of aborting with the lookup's own exception.
                                byName = new Result.Failure(th);
                            }
                            dnsValid = !(byName instanceof Result.Failure);
                        }
                    }
                }
            }
            if (!dnsValid) {
                throw new IllegalArgumentException("profile DNS must contain one or two IP addresses");
            }
            // With IPv6 disabled, any entry containing a colon, which marks an IPv6 address, is
            // refused.
            if (!zOptBoolean && !arrayList.isEmpty()) {
                Iterator it5 = arrayList.iterator();
                while (it5.hasNext()) {
                    if (StringsKt.contains((String) it5.next(), ':', false)) {
                        throw new IllegalArgumentException("IPv6 DNS requires IPv6 support");
                    }
                }
            }
            // The MTU must lie in 1280..1500 inclusive.
            if (!(1280 <= i && i < 1501)) {
                throw new IllegalArgumentException("profile MTU is outside the safe range");
            }
            // One to five routes are allowed; the single-route layout always yields exactly one,
            // so the upper limit only matters for a routes array.
            if (!(1 <= listSingletonListOf.size() && listSingletonListOf.size() < 6)) {
                throw new IllegalArgumentException("profile must contain between one and five routes");
            }
            ArrayList arrayList3 = new ArrayList(CollectionsKt.collectionSizeOrDefault(listSingletonListOf, 10));
            Iterator it6 = listSingletonListOf.iterator();
            while (it6.hasNext()) {
                arrayList3.add(((VpnRoute) it6.next()).id);
            }
            // Duplicate ids collapse in the set: ids [a, b, a] give a set of 2 against 3 routes,
            // which fails.
            if (!(CollectionsKt.toSet(new LinkedHashSet(arrayList3)).size() == listSingletonListOf.size())) {
                throw new IllegalArgumentException("route ids must be unique");
            }
            return new VpnProfile(strTrim, j, strTrim2, instant, listSingletonListOf, arrayList, i, zOptBoolean, connectionPolicy);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Trims and strips CR and LF so line-wrapped base64 decodes. It tries the URL-safe alphabet (-
     * and _) first; if that throws, it retries with the standard alphabet (+ and /), and any
     * exception from that second attempt propagates. For example, "ab+/" fails the URL decoder and
     * is decoded by the standard one.
     */
    public static byte[] decodeBase64Bytes(String str) {
        Object objCreateFailure;
        String strRemoveAll = StringsKt.replace(StringsKt.replace(StringsKt.trim(str).toString(), "\n", "", false), "\r", "", false);
        try {
            objCreateFailure = Base64.getUrlDecoder().decode(strRemoveAll);
        } catch (Throwable th) {
            objCreateFailure = new Result.Failure(th);
        }
        if (ResultUtils.exceptionOrNull(objCreateFailure) != null) {
            objCreateFailure = Base64.getDecoder().decode(strRemoveAll);
        }
        Intrinsics.checkNotNullExpressionValue(objCreateFailure, "getOrElse(...)");
        return (byte[]) objCreateFailure;
    }

    /**
     * Malformed UTF-8 sequences become replacement characters instead of raising an error.
     */
    public static String decodeBase64Text(String str) {
        return new String(decodeBase64Bytes(str), StandardCharsets.UTF_8);
    }

    /**
     * Matching ignores case and returns on the first hit. With no phrases the result is false, and
     * an empty phrase matches any text.
     */
    public static boolean containsAny(String text, String... phrases) {
        for (String phrase : phrases) {
            if (StringsKt.contains(text, phrase, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Categories are tried in a fixed order and the first match wins, so "TLS handshake timeout"
     * is TIMEOUT, not SECURE_CONNECTION. Matching is by substring except for "eof", which is
     * compared to the whole lower-cased message and so does not fire on longer text containing
     * those letters. Lower-casing with Locale.ROOT avoids locale-specific case rules in that exact
     * comparison. Text that matches nothing gives UNKNOWN.
     */
    public static VpnFailureKind classifyError(String message) {
        String lowerCase = message.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return containsAny(lowerCase, "no network", "network unavailable", "network is unreachable", "нет подключения к интернету") ? VpnFailureKind.NO_NETWORK : containsAny(lowerCase, "unable to resolve", "unknownhost", "no address associated with hostname", "name or service not known", "temporary failure in name resolution") ? VpnFailureKind.DNS : containsAny(lowerCase, "timeout", "timed out", "deadline exceeded", "i/o timeout") ? VpnFailureKind.TIMEOUT : (containsAny(lowerCase, "closed pipe", "connection closed", "connection reset", "broken pipe", "unexpected eof", "unexpected probe response", "end of file") || lowerCase.equals("eof")) ? VpnFailureKind.CONNECTION_INTERRUPTED : containsAny(lowerCase, "connection refused", "host is unreachable", "no route to host", "server unavailable") ? VpnFailureKind.SERVER_UNAVAILABLE : containsAny(lowerCase, "tls", "ssl", "certificate", "handshake") ? VpnFailureKind.SECURE_CONNECTION : containsAny(lowerCase, "vpn permission", "android не разрешил создать vpn", "protocol tun", "system interface information", "netlinkrib", "protect socket", "permission denied") ? VpnFailureKind.VPN_PERMISSION : containsAny(lowerCase, "device limit", "too many devices", "лимит устройств") ? VpnFailureKind.DEVICE_LIMIT : containsAny(lowerCase, "unauthorized", "forbidden", "access denied", "http 401", "http 403") ? VpnFailureKind.ACCESS : containsAny(lowerCase, "profile expired", "profile invalid", "срок доступа истёк", "профиль подключения повреждён", "invalid config") ? VpnFailureKind.PROFILE : VpnFailureKind.UNKNOWN;
    }

    /**
     * All fields are read before any is validated. A missing or mistyped required key throws
     * JSONException, and every failed rule throws IllegalArgumentException with the same "Failed
     * requirement." message. An absent or null email or accessExpiresAt becomes null, because
     * isNull is also true for missing keys.
     */
    public static AccountInfo parseUserAccount(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        // id, username and email are trimmed, but role, accessKind, plan and status are compared
        // exactly, so " owner" is rejected.
        String id = StringsKt.trim(json.getString("id")).toString();
        String username = StringsKt.trim(json.getString("username")).toString();
        String email = json.isNull("email") ? null : StringsKt.trim(json.getString("email")).toString();
        boolean emailVerified = json.optBoolean("emailVerified", false);
        String role = json.getString("role");
        Intrinsics.checkNotNullExpressionValue(role, "getString(...)");
        String accessKind = json.getString("accessKind");
        Long accessExpiresAt = json.isNull("accessExpiresAt") ? null : Long.valueOf(json.getLong("accessExpiresAt"));
        String plan = json.optString("plan", "legacy");
        int maxDevices = json.getInt("maxDevices");
        String status = json.getString("status");
        boolean mustChangePassword = json.getBoolean("mustChangePassword");
        AccountInfo accountInfo = new AccountInfo(id, username, email, emailVerified, role, accessKind, accessExpiresAt, plan, maxDevices, status, mustChangePassword);
        // Limits are id 1 to 128 chars, username 3 to 32, email 6 to 254 when present, and
        // maxDevices 1 to 1000.
        if (!(1 <= id.length() && id.length() < 129)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(3 <= username.length() && username.length() < 33)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (email != null) {
            if (!(6 <= email.length() && email.length() < 255)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        if (!setOf(new String[]{"owner", "member"}).contains(role)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!setOf(new String[]{"unlimited", "subscription"}).contains(accessKind)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // An absent plan defaults to "legacy", which is in the allowed set.
        if (!setOf(new String[]{"owner", "legacy", "trial", "solo", "plus", "max"}).contains(plan)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!(1 <= maxDevices && maxDevices < 1001)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!setOf(new String[]{"active", "suspended", "inactive"}).contains(status)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return accountInfo;
    }

    /**
     * Checks the route's id and name, then its config. The config needs exactly one TUN inbound
     * tagged "tun" and exactly one outbound with protocol "vless" tagged "proxy". It also needs an
     * accepted transport, no routing rule naming another outbound, and fixed TUN settings. Each
     * failure throws with its own message.
     */
    public static void validateRoute(VpnRoute vpnRoute) throws JSONException {
        if (!(1 <= vpnRoute.id.length() && vpnRoute.id.length() < 33)) {
            throw new IllegalArgumentException("invalid route id");
        }
        // Character.isLetterOrDigit accepts Unicode letters and digits, so non-Latin letters pass;
        // the only other characters allowed are '.', '_' and '-'.
        int index = 0;
        while (index < vpnRoute.id.length()) {
            char ch = vpnRoute.id.charAt(index);
            if (!Character.isLetterOrDigit(ch) && !StringsKt.contains("._-", ch, false)) {
                throw new IllegalArgumentException("invalid route id");
            }
            index++;
        }
        if (!(1 <= vpnRoute.displayName.length() && vpnRoute.displayName.length() < 65)) {
            throw new IllegalArgumentException("invalid route display name");
        }
        String xrayConfig = vpnRoute.xrayConfig;
        JSONObject config = new JSONObject(xrayConfig);
        JSONArray inbounds = config.getJSONArray("inbounds");
        JSONArray outbounds = config.getJSONArray("outbounds");
        if (!(inbounds.length() == 1)) {
            throw new IllegalArgumentException("profile must contain one TUN inbound");
        }
        JSONObject inbound = inbounds.getJSONObject(0);
        if (!Intrinsics.areEqual(inbound.getString("protocol"), "tun")) {
            throw new IllegalArgumentException("profile inbound must use TUN");
        }
        if (!Intrinsics.areEqual(inbound.getString("tag"), "tun")) {
            throw new IllegalArgumentException("profile TUN inbound must use tag tun");
        }
        if (!(outbounds.length() == 1)) {
            throw new IllegalArgumentException("profile must contain one full-tunnel outbound");
        }
        JSONObject outbound = outbounds.getJSONObject(0);
        if (!Intrinsics.areEqual(outbound.getString("protocol"), "vless")) {
            throw new IllegalArgumentException("profile outbound must use VLESS");
        }
        if (!Intrinsics.areEqual(outbound.getString("tag"), "proxy")) {
            throw new IllegalArgumentException("profile outbound must use tag proxy");
        }
        JSONObject streamSettings = outbound.getJSONObject("streamSettings");
        String network = streamSettings.getString("network");
        String security = streamSettings.getString("security");
        // Three transport pairs are accepted: xhttp with reality, xhttp with tls, and ws with tls.
        // Any other pair falls to the last branch and throws IllegalStateException, unlike the
        // other checks.
        if (Intrinsics.areEqual(network, "xhttp") && Intrinsics.areEqual(security, "reality")) {
            // REALITY transport needs no further checks here
        } else if (Intrinsics.areEqual(network, "xhttp") && Intrinsics.areEqual(security, "tls")) {
            // xhttp over TLS must include ALPN "h2" whenever an ALPN list is given. Its path must
            // pass StringUtils.isValidPath and be at most 256 chars, and its mode defaults to
            // "auto" when absent.
            validateTlsServerName("h2", streamSettings);
            JSONObject xhttpSettings = streamSettings.getJSONObject("xhttpSettings");
            String xhttpPath = xhttpSettings.getString("path");
            Intrinsics.checkNotNull(xhttpPath);
            if (!StringUtils.isValidPath(xhttpPath) || xhttpPath.length() > 256) {
                throw new IllegalArgumentException("profile XHTTP path is invalid");
            }
            if (!setOf(new String[]{"auto", "packet-up", "stream-up", "stream-one"}).contains(xhttpSettings.optString("mode", "auto"))) {
                throw new IllegalArgumentException("profile XHTTP mode is invalid");
            }
        } else {
            if (!Intrinsics.areEqual(network, "ws") || !Intrinsics.areEqual(security, "tls")) {
                throw new IllegalStateException("profile outbound must use an approved secure transport");
            }
            // The returned server name is compared with the WebSocket Host header, ignoring case
            // and surrounding spaces. A missing Host becomes "" and never matches, since the
            // server name is non-empty.
            String serverName = validateTlsServerName("http/1.1", streamSettings);
            JSONObject wsSettings = streamSettings.getJSONObject("wsSettings");
            String wsPath = wsSettings.getString("path");
            Intrinsics.checkNotNull(wsPath);
            if (!StringUtils.isValidPath(wsPath) || wsPath.length() > 256) {
                throw new IllegalArgumentException("profile WebSocket path is invalid");
            }
            JSONObject headers = wsSettings.optJSONObject("headers");
            String hostHeader = headers != null ? headers.optString("Host") : null;
            if (!StringsKt.equals(StringsKt.trim(hostHeader == null ? "" : hostHeader).toString(), serverName, true)) {
                throw new IllegalArgumentException("profile WebSocket host must match the TLS server name");
            }
        }
        // Rules may omit outboundTag or name "proxy"; any other tag is rejected.
        JSONObject routing = config.optJSONObject("routing");
        if (routing != null) {
            JSONArray rules = routing.optJSONArray("rules");
            if (rules != null) {
                for (int ruleIndex = 0; ruleIndex < rules.length(); ruleIndex++) {
                    String outboundTag = rules.getJSONObject(ruleIndex).optString("outboundTag");
                    Intrinsics.checkNotNull(outboundTag);
                    if (!(outboundTag.length() == 0 || outboundTag.equals("proxy"))) {
                        throw new IllegalArgumentException("profile contains a bypass route");
                    }
                }
            }
        }
        // The TUN settings object must exist and carry a non-blank name. It must not enable
        // autoSystemRoutingTable, and its mtu must be 1500 or omitted, which defaults to 1500.
        JSONObject tunSettings = inbound.optJSONObject("settings");
        String interfaceName = tunSettings != null ? tunSettings.optString("name") : null;
        if (interfaceName == null || StringUtils.isBlank(interfaceName)) {
            throw new IllegalArgumentException("Android profile TUN interface name is required");
        }
        if (tunSettings != null && tunSettings.optBoolean("autoSystemRoutingTable", false)) {
            throw new IllegalArgumentException("Android profile cannot manage system routes");
        }
        if (tunSettings == null || tunSettings.optInt("mtu", 1500) != 1500) {
            throw new IllegalArgumentException("profile TUN MTU must be 1500");
        }
        // The size limit counts the characters of the decoded config string.
        if (xrayConfig.length() > 512000) {
            throw new IllegalArgumentException("profile is too large");
        }
    }

    /**
     * Returns an immutable one-element list, so set or add calls on it throw
     * UnsupportedOperationException.
     */
    public static List singletonListOf(Object element) {
        List list = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(list, "singletonList(...)");
        return list;
    }

    /**
     * The trimmed server name must be non-empty with no space-like char, and allowInsecure must
     * not be true. ALPN is checked only when present, and the array must then contain alpnProtocol
     * exactly. So ["h2","http/1.1"] satisfies both callers while an empty array fails. Returns the
     * trimmed name.
     */
    public static String validateTlsServerName(String alpnProtocol, JSONObject streamSettings) throws JSONException {
        JSONObject tlsSettings = streamSettings.getJSONObject("tlsSettings");
        String serverName = StringsKt.trim(tlsSettings.getString("serverName")).toString();
        boolean hasSpace = false;
        for (int index = 0; index < serverName.length(); index++) {
            if (isSpaceLike(serverName.charAt(index))) {
                hasSpace = true;
                break;
            }
        }
        if (serverName.length() <= 0 || hasSpace) {
            throw new IllegalArgumentException("profile TLS server name is invalid");
        }
        if (tlsSettings.optBoolean("allowInsecure", false)) {
            throw new IllegalArgumentException("profile TLS verification cannot be disabled");
        }
        JSONArray alpn = tlsSettings.optJSONArray("alpn");
        if (alpn != null) {
            IntRange indices = zeroUntil(alpn.length());
            IntIterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                if (Intrinsics.areEqual(alpn.getString(iterator.nextInt()), alpnProtocol)) {
                    return serverName;
                }
            }
            throw new IllegalArgumentException("profile transport requires ALPN ".concat(alpnProtocol));
        }
        return serverName;
    }

    /**
     * Builds the endpoint, then checks it. The trimmed host must be 1 to 253 chars with no
     * space-like char, the port 1 to 65535, and the path accepted by StringUtils.isValidPath and
     * at most 256 chars. A missing or non-numeric port throws JSONException from getInt.
     */
    public static ProbeEndpoint parseProbeTarget(JSONObject probe) throws JSONException {
        String host = StringsKt.trim(probe.getString("host")).toString();
        ProbeEndpoint probeEndpoint = new ProbeEndpoint(host, probe.getInt("port"), StringsKt.trim(probe.getString("path")).toString());
        if (!(1 <= host.length() && host.length() < 254)) {
            throw new IllegalArgumentException("invalid probe host");
        }
        int index = 0;
        while (index < host.length()) {
            if (isSpaceLike(host.charAt(index))) {
                throw new IllegalArgumentException("invalid probe host");
            }
            index++;
        }
        if (!(1 <= probeEndpoint.port && probeEndpoint.port < 65536)) {
            throw new IllegalArgumentException("invalid probe port");
        }
        if (!StringUtils.isValidPath(probeEndpoint.path) || probeEndpoint.path.length() > 256) {
            throw new IllegalArgumentException("invalid probe path");
        }
        return probeEndpoint;
    }

    /**
     * Negative rates clamp to 0, then bytes are multiplied by 8 and scaled by powers of 1000. For
     * example, 150000 B/s is 1,200,000 bit/s, shown as "1.20 Мбит/с", and 100 B/s is 800 bit/s,
     * printed as a whole number.
     */
    public static String formatBitrate(long bytesPerSecond) {
        double bitsPerSecond = maxLong(bytesPerSecond, 0L) * 8.0d;
        if (bitsPerSecond < 1000.0d) {
            return ((long) bitsPerSecond) + " бит/с";
        }
        if (bitsPerSecond < 1000000.0d) {
            return formatWithUnit(bitsPerSecond / 1000.0d, "Кбит/с");
        }
        if (bitsPerSecond < 1.0E9d) {
            return formatWithUnit(bitsPerSecond / 1000000.0d, "Мбит/с");
        }
        return formatWithUnit(bitsPerSecond / 1.0E9d, "Гбит/с");
    }

    /**
     * Fewer decimals for larger values keep about three significant digits: 123.4 gives "123",
     * 12.34 gives "12.3" and 1.234 gives "1.23". Locale.US fixes '.' as the decimal separator on
     * any device, and Arrays.copyOf only builds the varargs array.
     */
    public static String formatWithUnit(double value, String unit) {
        return String.format(Locale.US, value >= 100.0d ? "%.0f" : value >= 10.0d ? "%.1f" : "%.2f", Arrays.copyOf(new Object[]{Double.valueOf(value)}, 1)) + " " + unit;
    }

    /**
     * Needs a KClass backed by ClassReference, since any other kind fails the cast with
     * ClassCastException. Primitive classes map to their wrappers, e.g. int.class to
     * Integer.class, and non-primitive classes are returned as they are.
     */
    public static final Class toJavaClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class javaClass = ((ClassReference) kClass).getJClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        switch (javaClass.getName()) {
            case "boolean":
                return Boolean.class;
            case "byte":
                return Byte.class;
            case "char":
                return Character.class;
            case "double":
                return Double.class;
            case "float":
                return Float.class;
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "short":
                return Short.class;
            case "void":
                return Void.class;
            default:
                return javaClass;
        }
    }

    /**
     * Writes mtu into the first inbound's settings and turns on mux for the first outbound tagged
     * "proxy". It then removes any earlier IPv6 block outbound and its rules, and when IPv6 is
     * off, adds them back fresh. Removing before adding means repeated calls leave one block
     * outbound and one block rule, not several. Exceptions are rethrown unchanged.
     */
    public static String patchXrayConfig(String xrayConfig, int mtu, boolean ipv6Enabled) {
        try {
            // The same 1280..1500 range as the profile check, applied to whatever mtu the caller
            // passes.
            if (1280 > mtu || mtu >= 1501) {
                throw new IllegalArgumentException("VPN MTU is outside the safe range");
            }
            JSONObject config = new JSONObject(xrayConfig);
            // Only index 0 is examined, so a config with no inbounds throws JSONException here.
            JSONObject inbound = config.getJSONArray("inbounds").getJSONObject(0);
            if (!Intrinsics.areEqual(inbound.getString("protocol"), "tun")) {
                throw new IllegalArgumentException("TUN inbound is required");
            }
            JSONObject settings = inbound.optJSONObject("settings");
            if (settings == null) {
                settings = new JSONObject();
                inbound.put("settings", settings);
            }
            settings.put("mtu", mtu);
            JSONArray outbounds = config.getJSONArray("outbounds");
            Intrinsics.checkNotNullExpressionValue(outbounds, "getJSONArray(...)");
            Object found = null;
            IntRange indices = zeroUntil(outbounds.length());
            // Every outbound is read as a JSONObject before searching, so a non-object entry
            // throws even when it comes after the proxy outbound.
            ArrayList outboundObjects = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
            IntIterator indexIterator = indices.iterator();
            while (indexIterator.hasNext()) {
                outboundObjects.add(outbounds.getJSONObject(indexIterator.nextInt()));
            }
            Iterator outboundIterator = outboundObjects.iterator();
            while (true) {
                if (!outboundIterator.hasNext()) {
                    break;
                }
                Object candidate = outboundIterator.next();
                if (Intrinsics.areEqual(((JSONObject) candidate).optString("tag"), "proxy")) {
                    found = candidate;
                    break;
                }
            }
            JSONObject proxy = (JSONObject) found;
            if (proxy == null) {
                throw new IllegalStateException("proxy outbound is required");
            }
            JSONObject mux = proxy.optJSONObject("mux");
            if (mux == null) {
                mux = new JSONObject();
                proxy.put("mux", mux);
            }
            // These four mux keys overwrite any existing values, and other keys already in the mux
            // object stay.
            mux.put("enabled", true);
            mux.put("concurrency", -1);
            mux.put("xudpConcurrency", 16);
            mux.put("xudpProxyUDP443", "skip");
            JSONArray outboundsToPrune = config.getJSONArray("outbounds");
            Intrinsics.checkNotNullExpressionValue(outboundsToPrune, "getJSONArray(...)");
            // Iterating from the end means each remove shifts only already-visited entries, so no
            // match is skipped.
            for (int index = outboundsToPrune.length() - 1; -1 < index; index--) {
                if (Intrinsics.areEqual(outboundsToPrune.getJSONObject(index).optString("tag"), "compat-ipv6-block")) {
                    outboundsToPrune.remove(index);
                }
            }
            JSONObject routing = config.optJSONObject("routing");
            if (routing != null) {
                JSONArray rules = routing.optJSONArray("rules");
                if (rules != null) {
                    JSONArray keptRules = new JSONArray();
                    int ruleCount = rules.length();
                    for (int ruleIndex = 0; ruleIndex < ruleCount; ruleIndex++) {
                        JSONObject rule = rules.getJSONObject(ruleIndex);
                        // Kept rules are copied into a fresh array, so no rule still points at the
                        // removed block outbound.
                        if (!Intrinsics.areEqual(rule.optString("outboundTag"), "compat-ipv6-block")) {
                            keptRules.put(rule);
                        }
                    }
                    routing.put("rules", keptRules);
                }
            }
            if (!ipv6Enabled) {
                // The blackhole outbound is appended after the existing outbounds, while its ::/0
                // rule is placed first, ahead of all kept rules.
                config.getJSONArray("outbounds").put(new JSONObject().put("tag", "compat-ipv6-block").put("protocol", "blackhole").put("settings", new JSONObject()));
                JSONObject blockRouting = config.optJSONObject("routing");
                if (blockRouting == null) {
                    blockRouting = new JSONObject();
                    config.put("routing", blockRouting);
                }
                JSONArray existingRules = blockRouting.optJSONArray("rules");
                if (existingRules == null) {
                    existingRules = new JSONArray();
                }
                JSONArray newRules = new JSONArray();
                newRules.put(new JSONObject().put("type", "field").put("ip", new JSONArray().put("::/0")).put("outboundTag", "compat-ipv6-block"));
                int existingCount = existingRules.length();
                for (int existingIndex = 0; existingIndex < existingCount; existingIndex++) {
                    newRules.put(existingRules.getJSONObject(existingIndex));
                }
                blockRouting.put("rules", newRules);
            }
            String patched = config.toString();
            Intrinsics.checkNotNullExpressionValue(patched, "toString(...)");
            return patched;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Sends the stop action through startService with an explicit component intent, so the running
     * service receives it as a start command; nothing is stopped directly here.
     */
    public static void stopVpnService(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        context.startService(new Intent(context, MitaTroService.class).setAction("ru.mitatro.app.STOP"));
    }

    /**
     * Clamps to 0..100, e.g. 130 gives 100 and -5 gives 0.
     */
    public static long coerceToPercent(long value) {
        return Math.min(100L, Math.max(0L, value));
    }

    /**
     * Used by formatBitrate to clamp negative byte rates to zero.
     */
    public static long maxLong(long first, long second) {
        return first >= second ? first : second;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable propagates unchanged and unwrapped.
        // The method never returns; its RuntimeException return type only lets callers write throw
        // sneakyThrow(e) to end a path.
        throw (T) thrown;
    }
}
