package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static ru.mitatro.stubs.StandInServer.OWNER_LOGIN;
import static ru.mitatro.stubs.StandInServer.OWNER_PASSWORD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends StandInTest {

    @Test
    public void signInKeepsTokenAndAccountAndNoProfile() {
        AuthSession session = repo.login("owner@mitatro.test", OWNER_PASSWORD);
        assertEquals("owner", session.account.role);
        assertNull(session.profile);
        // Token is hex text, two characters per token byte (see tokenLengthIsBounded), so 64
        // characters means 32 bytes.
        assertEquals(64, repo.getToken().length());
        assertEquals(OWNER_LOGIN, repo.loadAccount().username);
        assertNull(repo.loadProfile());
    }

    @Test
    public void registerWithEmailedCodeAndInvite() {
        repo.login(OWNER_LOGIN, OWNER_PASSWORD);
        InviteInfo invite = repo.createInvite();
        AuthSession session = register("newbie", invite.code);
        assertEquals("member", session.account.role);
        assertEquals("unlimited", session.account.accessKind);
        assertEquals("newbie@mitatro.test", repo.loadAccount().email);
        // the invite is spent
        ApiException used = assertThrows(ApiException.class, () -> register("second", invite.code));
        assertEquals(400, used.code);
        // without an invite: a trial that runs out
        AccountInfo trial = register("third", "").account;
        assertEquals("trial", trial.plan);
        // accessExpiresAt is in epoch seconds, hence the division by 1000.
        assertTrue(trial.accessExpiresAt > System.currentTimeMillis() / 1000);
    }

    @Test
    public void changePasswordAlsoWhenForced() {
        register("mover", "");
        // Set on the server's record so the next login reports it.
        server.account("mover").mustChangePassword = true;
        assertTrue(repo.login("mover", PASSWORD).account.mustChangePassword);
        AccountInfo changed = repo.changePassword(PASSWORD, "other-pass-22");
        assertFalse(changed.mustChangePassword);
        assertFalse(repo.loadAccount().mustChangePassword);
        // After the change the old password must be refused.
        ApiException old = assertThrows(ApiException.class, () -> repo.login("mover", PASSWORD));
        assertEquals("Неверный логин или пароль", old.getMessage());
        assertFalse(repo.login("mover", "other-pass-22").account.mustChangePassword);
    }

    @Test
    public void changeEmailWithCode() {
        register("renamer", "");
        repo.requestRegistrationCode("fresh@mitatro.test");
        // The address goes in with spaces around it and comes back trimmed.
        AccountInfo account = repo.changeEmail(" fresh@mitatro.test ", server.lastCode("fresh@mitatro.test"));
        assertEquals("fresh@mitatro.test", account.email);
        assertEquals("fresh@mitatro.test", repo.loadAccount().email);
    }

    @Test
    public void ownDevicesAreListed() throws Exception {
        repo.login(OWNER_LOGIN, OWNER_PASSWORD);
        // a second device of the same account
        repo.apiClient.authenticate("/v1/auth/login", ApiClient.Companion.buildDeviceInfo("other-install",
            repo.apiClient.getOrCreateDeviceKey(), "0123456789abcdef").put("identifier", OWNER_LOGIN).put("password", OWNER_PASSWORD));
        List<DeviceInfo> devices = repo.listDevices();
        assertEquals(2, devices.size());
        // The signing-in device is listed first and marked current.
        assertTrue(devices.get(0).current);
        assertFalse(devices.get(1).current);
        assertEquals("robolectric", devices.get(0).model);
        assertEquals("active", devices.get(1).status);
    }

    @Test
    public void ownerSeesUsersWithActiveDevices() {
        register("member1", "");
        repo.login(OWNER_LOGIN, OWNER_PASSWORD);
        List<ManagedUser> users = repo.listUsers();
        assertEquals(2, users.size());
        // The owner is index 0, so the registered member is index 1.
        assertEquals("member1", users.get(1).account.username);
        assertEquals(1, users.get(1).activeDevices);
        // Invite codes are 8 characters long.
        assertEquals(8, repo.createInvite().code.length());
    }

    @Test
    public void accountRefreshStoresAndDropsSessionOnlyOn401() {
        register("refresher", "");
        server.account("refresher").plan = "plus";
        assertEquals("plus", repo.refreshAccount().plan);
        assertEquals("plus", repo.loadAccount().plan);
        server.stop();
        // With the server stopped the refresh fails, but the stored account is kept.
        assertThrows(Exception.class, () -> repo.refreshAccount());
        assertEquals("plus", repo.loadAccount().plan);
        // The restarted server knows no tokens, so the refresh is answered with 401.
        server = ru.mitatro.stubs.HostSetup.start();
        ApiException expired = assertThrows(ApiException.class, () -> repo.refreshAccount());
        assertEquals(401, expired.code);
        // Only a 401 drops the stored session; getToken then throws instead of returning null.
        assertNull(repo.loadAccount());
        assertThrows(IllegalArgumentException.class, () -> repo.getToken());
    }
}
