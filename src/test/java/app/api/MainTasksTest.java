package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static ru.mitatro.stubs.StandInServer.OWNER_LOGIN;
import static ru.mitatro.stubs.StandInServer.OWNER_PASSWORD;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import app.ui.AccountActionTask;
import app.ui.AdminStatusTask;
import app.ui.BackgroundTask;
import app.ui.DeviceRefreshAction;
import app.ui.DeviceResetTask;
import app.ui.MainActivityTask;
import kotlin.jvm.internal.Ref;
import app.ui.PasswordResetTask;
import app.ui.RegisterSubmitClickListener;
import ru.mitatro.app.MainActivity;

/** Account jobs whose requests live in the main screen's tasks, run as the screen runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainTasksTest extends StandInTest {
    /**
     * Detached widgets handed to the task constructors, which take views rather than finding them
     * on the screen.
     */
    private MainActivity activity;
    private EditText input;
    private TextView message;
    private ProgressBar progress;
    private Button button;
    private AlertDialog dialog;

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the screen's start-up work finish before a test queues its own.
        settle();
        input = new EditText(activity);
        message = new TextView(activity);
        progress = new ProgressBar(activity);
        button = new Button(activity);
        dialog = new AlertDialog.Builder(activity).setPositiveButton("OK", null).create();
        // Shown before use so the tasks get a dialog that is open.
        dialog.show();
    }

    /** Runs the task on the screen's executor and then what it posted to the UI thread. */
    private void settle(Runnable... tasks) throws Exception {
        // Queued before the empty job below, which then serves as a barrier if the executor runs
        // jobs in the order queued.
        for (Runnable task : tasks) activity.executor.execute(task);
        // Two rounds: a UI post can queue more background work, whose result is posted in turn.
        for (int i = 0; i < 2; i++) {
            // The 30-second cap makes a hung task fail the test rather than stall it.
            activity.executor.submit(() -> { }).get(30, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void forgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        register("forgetful", "");
        open();
        // The address is padded with spaces, yet the code is filed under the trimmed one.
        settle(new PasswordResetTask(activity, " forgetful@mitatro.test ", message, input, new EditText(activity),
            new EditText(activity), new EditText(activity), button, dialog, progress));
        String code = server.lastCode("forgetful@mitatro.test");
        // Emailed codes are 8 characters long.
        assertEquals(8, code.length());
        repo.confirmPasswordReset("forgetful@mitatro.test", code, "reset-pass-99");
        assertEquals("forgetful", repo.login("forgetful", "reset-pass-99").account.username);
    }

    @Test
    public void logoutClearsTheSessionAndTheServerToken() throws Exception {
        register("leaver", "");
        String token = repo.getToken();
        open();
        assertNotNull(activity.account);
        settle(new MainActivityTask(activity, 3));
        assertNull(repo.loadAccount());
        assertNull(activity.account);
        // The old token is sent directly to prove the server revoked it, not just that it was
        // cleared locally.
        ApiException gone = assertThrows(ApiException.class, () -> repo.apiClient.sendRequest("/v1/account/me", null, token, "GET"));
        assertEquals(401, gone.code);
    }

    @Test
    public void deleteAccountNeedsThePassword() throws Exception {
        register("goner", "");
        open();
        // A wrong password leaves the account in place and puts the refusal in the message view.
        settle(new AccountActionTask(activity, "wrong-pass-1", dialog, input, progress, message));
        assertTrue(message.getText().toString().contains("Неверный пароль"));
        assertNotNull(repo.loadAccount());
        settle(new AccountActionTask(activity, PASSWORD, dialog, input, progress, message));
        assertNull(repo.loadAccount());
        // The server record is gone as well, not only the local session.
        assertNull(server.account("goner"));
    }

    @Test
    public void otherDeviceIsRevokedAndTheListReloaded() throws Exception {
        repo.login(OWNER_LOGIN, OWNER_PASSWORD);
        // A second device of the owner, so index 1 is not the current one.
        repo.apiClient.authenticate("/v1/auth/login", ApiClient.Companion.buildDeviceInfo("other-install",
            repo.apiClient.getOrCreateDeviceKey(), "0123456789abcdef").put("identifier", OWNER_LOGIN).put("password", OWNER_PASSWORD));
        open();
        DeviceInfo other = repo.listDevices().get(1);
        LinearLayout list = new LinearLayout(activity);
        settle(new BackgroundTask(button, message, new DeviceRefreshAction(list, progress, message, activity), other, activity));
        assertEquals("revoked", server.devices(OWNER_LOGIN).get(1).status);
        assertEquals("revoked", repo.listDevices().get(1).status);
        assertEquals(activity.getString(ru.mitatro.app.R.string.device_revoked_success), ShadowToast.getTextOfLatestToast());
        // The revoked device stays listed after the reload, so there are still two rows.
        assertEquals(2, list.getChildCount());
    }

    @Test
    public void ownerSuspendsRestoresResetsAndInvites() throws Exception {
        register("member1", "");
        repo.login(OWNER_LOGIN, OWNER_PASSWORD);
        open();
        ManagedUser member = repo.listUsers().get(1);
        // invoke() runs on the test thread, so no settle is needed.
        new AdminStatusTask(activity, member, "suspended").invoke();
        assertEquals("suspended", repo.listUsers().get(1).account.status);
        assertEquals("Аккаунт заблокирован", assertThrows(ApiException.class, () -> repo.login("member1", PASSWORD)).getMessage());
        new AdminStatusTask(activity, member, "active").invoke();
        assertEquals("active", repo.listUsers().get(1).account.status);
        // Restoring the account leaves its device count as it was; only the reset below drops it
        // to 0.
        assertEquals(1, repo.listUsers().get(1).activeDevices);
        new DeviceResetTask(activity, member).invoke();
        assertEquals(0, repo.listUsers().get(1).activeDevices);

        // The invite task shows a dialog; its positive button copies the code to the clipboard.
        settle(new BackgroundTask(button, progress, message, activity));
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String code = activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(shadowOf(invite).getMessage().toString().contains(code));
        assertEquals("unlimited", register("invited", code).account.accessKind);
    }

    @Test
    public void profileRefreshKeepsSessionOnRefusalAndDropsItOn401() throws Exception {
        register("payer", "");
        open();
        settle(new MainActivityTask(activity, 1));
        // the stand-in refuses the profile with 402: the session stays, no profile
        assertNotNull(repo.loadAccount());
        assertNotNull(activity.account);
        assertNull(activity.profile);
        // 20 characters: sent as a token but unknown to the server, which answers 401 and the
        // session is dropped.
        repo.prefs.storeSecret("token", "0123456789abcdef0123");
        settle(new MainActivityTask(activity, 1));
        assertNull(repo.loadAccount());
        assertNull(activity.account);
    }

    @Test
    public void signInFormShowsWhatIsWrong() throws Exception {
        open();
        EditText login = new EditText(activity);
        EditText password = new EditText(activity);
        EditText email = new EditText(activity);
        EditText code = new EditText(activity);
        // The listener reads the flag through this shared reference, so flipping it switches
        // between sign-in and registration.
        Ref.BooleanRef registering = new Ref.BooleanRef();
        RegisterSubmitClickListener submit = new RegisterSubmitClickListener(login, password, email, code, new EditText(activity),
            registering, message, button, new Button(activity), new Button(activity), new Button(activity), progress, dialog, activity);
        // Each row: login, password, and the name of the string resource expected in the message.
        String[][] signIn = {{" ", PASSWORD, "account_input_required"}, {"owner", "short-1", "account_password_rules"},
            {"owner", "no-digits-here", "account_password_rules"}, {"owner", "1234567890", "account_password_rules"}};
        for (String[] c : signIn) {
            login.setText(c[0]);
            password.setText(c[1]);
            submit.onClick(null);
            // Expected text is looked up by resource name, so a renamed resource fails here.
            assertEquals(c[2], activity.getString(activity.getResources().getIdentifier(c[2], "string", activity.getPackageName())),
                message.getText().toString());
        }
        registering.element = true;
        password.setText(PASSWORD);
        email.setText("no-address");
        // An 8-character code passes, so the bad address is what gets reported.
        code.setText("ABCD1234");
        submit.onClick(null);
        assertEquals(activity.getString(ru.mitatro.app.R.string.account_email_invalid), message.getText().toString());
        // A 3-character code is too short and reported as missing registration input.
        code.setText("ABC");
        submit.onClick(null);
        assertEquals(activity.getString(ru.mitatro.app.R.string.account_registration_input_required), message.getText().toString());

        registering.element = false;
        password.setText("wrong-pass-1");
        submit.onClick(null);
        // Only a form that passes the local checks reaches the server; settle waits for that
        // login.
        settle();
        assertTrue(message.getText().toString().contains("Неверный логин или пароль"));
        assertNull(repo.loadAccount());
    }
}
