/*
 * Checks the rules the app applies to data it gets from the server. These cover single account
 * records read by parseUserAccount, the device and user lists fetched through AuthRepository, the
 * bounds on session token length, encrypted secret storage, and how server refusals reach the
 * caller as exceptions with Russian messages. Each test starts from the fresh server and
 * repository that StandInTest creates. It then edits the server's records or response settings and
 * checks whether the app accepts the data or throws.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static ru.mitatro.stubs.StandInServer.OWNER_LOGIN;
import static ru.mitatro.stubs.StandInServer.OWNER_PASSWORD;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

import app.update.VpnUtilsKt;

@RunWith(RobolectricTestRunner.class)
public class RulesTest extends StandInTest {

    /**
     * Builds a new valid account object on each call, so each case below can overwrite one field
     * with put without leaking into the next case. Every field here is inside its accepted range.
     */
    private static JSONObject account() throws JSONException {
        return new JSONObject().put("id", "u1").put("username", "abc").put("email", "a@b.cd").put("role", "member")
            .put("accessKind", "subscription").put("accessExpiresAt", 1_900_000_000L).put("plan", "plus")
            .put("maxDevices", 1).put("status", "active").put("mustChangePassword", false);
    }

    @Test
    public void parseUserAccountLimits() throws Exception {
        // Edge values that must still parse: a 32-character username and 1000 devices sit exactly
        // on the upper limits, and email and expiry may be null.
        Object[][] accepted = {{"username", "a".repeat(32)}, {"email", JSONObject.NULL}, {"maxDevices", 1000},
            {"accessExpiresAt", JSONObject.NULL}, {"id", "x".repeat(128)}, {"status", "inactive"}};
        // There is no assertion here; the loop passes as long as parseUserAccount throws nothing
        // for each case.
        for (Object[] c : accepted) VpnUtilsKt.parseUserAccount(account().put((String) c[0], c[1]).toString());
        AccountInfo parsed = VpnUtilsKt.parseUserAccount(account().toString());
        // The expiry keeps its full long value in seconds and is not cut down to an int.
        assertEquals(1_900_000_000L, (long) parsed.accessExpiresAt);
        JSONObject noPlan = account();
        noPlan.remove("plan");
        // An absent plan field reads as legacy, while an explicit null plan is refused below.
        assertEquals("legacy", VpnUtilsKt.parseUserAccount(noPlan.toString()).plan);
        // Values just outside each limit: 2 or 33 username characters, a blank id, a too-short
        // domain, unknown role, access kind, plan or status, and 0 or 1001 devices. Active is
        // refused because the status check is case-sensitive.
        Object[][] refused = {{"username", "ab"}, {"username", "a".repeat(33)}, {"id", "  "}, {"email", "a@b.c"},
            {"role", "admin"}, {"accessKind", "free"}, {"plan", JSONObject.NULL}, {"plan", "gold"}, {"maxDevices", 0},
            {"maxDevices", 1001}, {"status", "Active"}};
        for (Object[] c : refused) {
            // The field and value form the assertion message, so a failure names the case that was
            // wrongly accepted.
            assertThrows(c[0] + "=" + c[1], IllegalArgumentException.class,
                () -> VpnUtilsKt.parseUserAccount(account().put((String) c[0], c[1]).toString()));
        }
        JSONObject noFlag = account();
        noFlag.remove("mustChangePassword");
        // A missing mustChangePassword fails with JSONException instead of
        // IllegalArgumentException, unlike the missing plan above.
        assertThrows(JSONException.class, () -> VpnUtilsKt.parseUserAccount(noFlag.toString()));
    }

    @Test
    public void oneBadDeviceOrUserFailsTheList() throws Exception {
        // After register, member1 is signed in with one device, the one this repository
        // registered.
        register("member1", "");
        server.devices("member1").get(0).status = "Active";
        // One invalid device status makes the whole listDevices call throw, not just skip that
        // entry.
        assertThrows(IllegalArgumentException.class, () -> repo.listDevices());
        server.devices("member1").get(0).status = "revoked";
        // Status is valid again, so only the blank model causes the next failure.
        server.devices("member1").get(0).model = " ";
        assertThrows(IllegalArgumentException.class, () -> repo.listDevices());

        server.devices("member1").get(0).status = "active";
        // Raising the limit to 2 lets member1 sign in a second time with different device info,
        // giving two active devices.
        server.account("member1").maxDevices = 2;
        repo.apiClient.authenticate("/v1/auth/login", ApiClient.Companion.buildDeviceInfo("other-install",
            repo.apiClient.getOrCreateDeviceKey(), "0123456789abcdef").put("identifier", "member1").put("password", PASSWORD));
        // Listing users needs the owner's session. In that list member1 is at index 1.
        repo.login(OWNER_LOGIN, OWNER_PASSWORD);
        assertEquals(2, repo.listUsers().get(1).activeDevices);
        server.account("member1").maxDevices = 1;
        // Two active devices with a limit of 1 make member1's record invalid, and the whole user
        // list is refused.
        assertThrows(IllegalArgumentException.class, () -> repo.listUsers());
        server.account("member1").maxDevices = 2;
        server.account("member1").plan = "gold";
        assertThrows(IllegalArgumentException.class, () -> repo.listUsers());
    }

    @Test
    public void tokenLengthIsBounded() {
        // Pairs of token byte count and expected outcome: 8 and 2048 are the accepted bounds,
        // while 7 and 2049 fall just outside them.
        int[][] cases = {{7, 0}, {8, 1}, {2048, 1}, {2049, 0}};
        for (int[] c : cases) {
            // Each case starts signed out, so a refused login cannot leave the previous case's
            // token in place.
            repo.prefs.clearSession();
            server.tokenBytes = c[0];
            if (c[1] == 1) {
                repo.login(OWNER_LOGIN, OWNER_PASSWORD);
                // The stored token is twice the byte count long; for example, 8 bytes give 16
                // characters.
                assertEquals(c[0] * 2, repo.getToken().length());
            } else {
                assertEquals("сервер вернул неверный токен",
                    assertThrows(IllegalArgumentException.class, () -> repo.login(OWNER_LOGIN, OWNER_PASSWORD)).getMessage());
                // A refused token leaves no account stored either.
                assertNull(repo.loadAccount());
            }
        }
    }

    @Test
    public void secretsRoundTripAndATamperedOneIsDropped() {
        // storeSecret writes under the same key in the SharedPreferences returned by getTarget,
        // which the lines below read raw.
        repo.prefs.storeSecret("token", "тайна-123");
        assertEquals("тайна-123", repo.prefs.readSecret("token"));
        SharedPreferences prefs = (SharedPreferences) repo.prefs.getTarget();
        String stored = prefs.getString("token", null);
        // The raw stored value does not contain the plain text; it is Base64, which the next line
        // decodes.
        assertTrue(!stored.contains("тайна"));
        byte[] packed = Base64.getDecoder().decode(stored);
        // Flipping one bit of the last byte changes the stored value. readSecret then returns null
        // and removes the key.
        packed[packed.length - 1] ^= 1;
        prefs.edit().putString("token", Base64.getEncoder().encodeToString(packed)).commit();
        assertNull(repo.prefs.readSecret("token"));
        assertTrue(!prefs.contains("token"));
        // Once the key is gone, a second read still returns null.
        assertNull(repo.prefs.readSecret("token"));
    }

    @Test
    public void serverRefusalsReachTheUser() {
        // The confirmation code is wrong, so the exception carries status 400 and the server's
        // message text.
        ApiException badCode = assertThrows(ApiException.class,
            () -> repo.register("someone", "someone@mitatro.test", "AAAAAAAA", PASSWORD, ""));
        assertEquals(400, badCode.code);
        assertEquals("Неверный код подтверждения", badCode.getMessage());
        // Without a stored session, listDevices throws with a message asking the user to sign in
        // first.
        assertEquals("сначала войдите в аккаунт", assertThrows(IllegalArgumentException.class, () -> repo.listDevices()).getMessage());
        assertEquals("аккаунт не найден", assertThrows(IllegalArgumentException.class, () -> {
            // A well-formed token the server does not know makes changePassword fail with the
            // account-not-found message.
            repo.prefs.storeSecret("token", "0123456789abcdef");
            repo.changePassword(PASSWORD, "other-pass-22");
        }).getMessage());
    }
}
