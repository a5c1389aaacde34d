/*
 * Drives MainActivity through Robolectric against the test server and the static VpnStateStore. It
 * covers the main screen's texts, VPN consent and starting and stopping the service, redraws after
 * state broadcasts, the sign-in, reset, password, account and device dialogs, route choice, split
 * tunnelling, the update install path, the subscription button and TV focus. VpnStateStore keeps
 * static state across tests, so setUp resets its snapshot and message log before each one. Work
 * the activity hands to its executor is awaited with settle. Dialogs are read from
 * ShadowAlertDialog only after the main looper has been idled.
 */
package ru.mitatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import app.api.AuthRepository;
import app.ui.InstalledApp;
import app.vpn.ConnectionPolicy;
import app.vpn.ProbeEndpoint;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;
import app.vpn.runtime.VpnSnapshot;
import app.vpn.runtime.VpnStage;
import app.vpn.runtime.VpnStateStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;
import ru.mitatro.app.vpn.MitaTroService;
import ru.mitatro.stubs.HostSetup;
import ru.mitatro.stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandInServer server;

    @Before
    public void setUp() {
        server = HostSetup.start();
        // Resets the static snapshot to idle with zero counters, because a broadcast in an earlier
        // test would leave it changed.
        VpnStateStore.snapshot = new VpnSnapshot(VpnStage.IDLE, null, null, 0, 0, 0, 0, 0, 0, false);
        // The log is cleared while holding the VpnStateStore monitor.
        synchronized (VpnStateStore.INSTANCE) {
            VpnStateStore.messageLog.clear();
        }
    }

    private MainActivity start(boolean signedIn) throws Exception {
        // Signing in through a separate repository on a throwaway activity stores the session. The
        // MainActivity built next shows it as signed in.
        if (signedIn) {
            new AuthRepository(Robolectric.buildActivity(Activity.class).create().get())
                    .login(StandInServer.OWNER_LOGIN, StandInServer.OWNER_PASSWORD);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the worker tasks and UI posts that starting the activity queued.
        settle(activity);
        return activity;
    }

    /** Waits for the activity's worker to finish what it was given, then runs the UI posts. */
    private static void settle(MainActivity activity) throws Exception {
        // Three rounds let a task whose UI post submits more work finish, and that work's post run
        // too.
        for (int i = 0; i < 3; i++) {
            activity.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // dialogs run their OnShowListener from a posted message
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static VpnProfile profile() {
        // Both routes share one probe; only their ids and names differ.
        ProbeEndpoint probe = new ProbeEndpoint("127.0.0.1", 443, "/");
        // The profile is valid for one more hour and has two routes, nl and de, in that order.
        return new VpnProfile("p1", 1, "Test", Instant.now().plusSeconds(3600),
                Arrays.asList(new VpnRoute("nl", "Нидерланды", "{}", probe), new VpnRoute("de", "Германия", "{}", probe)),
                Collections.singletonList("1.1.1.1"), 1400, false, new ConnectionPolicy(5, 2, 60, 30, 300, 1500));
    }

    @Test
    public void mainScreenShowsStateAccountAndButtons() throws Exception {
        MainActivity activity = start(false);
        // Signed out with the idle snapshot, the error card is hidden and the route button is
        // disabled.
        assertEquals("Отключено", text(activity, R.id.stageText));
        assertEquals("Вход не выполнен", text(activity, R.id.accountText));
        assertEquals(View.GONE, activity.findViewById(R.id.errorCard).getVisibility());
        assertEquals("Проверить обновление", text(activity, R.id.updateButton));
        assertEquals("Маршрут: Автоматически", text(activity, R.id.routeButton));
        assertFalse(activity.findViewById(R.id.routeButton).isEnabled());

        MainActivity signedIn = start(true);
        // The account line joins the username and the role label with a middle dot.
        assertEquals("owner · Владелец", text(signedIn, R.id.accountText));
    }

    @Test
    public void powerAsksPermissionThenStartsAndStopsTheService() throws Exception {
        MainActivity activity = start(true);
        Intent consent = new Intent("android.net.vpn.CONSENT");
        // A non-null prepare result means consent is needed, so the power tap must launch this
        // exact intent for a result.
        ShadowVpnService.setPrepareResult(consent);
        activity.findViewById(R.id.powerButton).performClick();
        // The intent given to startActivityForResult is taken back here, so receiveResult can
        // answer it.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertSame(consent, asked);
        // a refusal is shown on the error card
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(activity, R.id.errorMessage).contains("Android не разрешил создать VPN"));
        assertEquals("Ошибка", text(activity, R.id.stageText));
        assertNull(shadowOf(activity).getNextStartedService());
        // a new tap asks again; consent starts the service
        activity.findViewById(R.id.powerButton).performClick();
        asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        Intent started = shadowOf(activity).getNextStartedService();
        // With RESULT_OK, the start action goes to MitaTroService.
        assertEquals(MitaTroService.ACTION_START, started.getAction());
        assertEquals(MitaTroService.class.getName(), started.getComponent().getClassName());

        // A CONNECTED broadcast marks the power button as selected, so the next tap sends the stop
        // action instead of start.
        VpnStateStore.broadcastState(activity, VpnStage.CONNECTED, null, "Нидерланды", 1, 2, 0, 0, 0, 0, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.powerButton).isSelected());
        activity.findViewById(R.id.powerButton).performClick();
        assertEquals(MitaTroService.ACTION_STOP, shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void signedOutPowerOpensSignIn() throws Exception {
        MainActivity activity = start(false);
        activity.findViewById(R.id.powerButton).performClick();
        // Signed out, the power tap opens the sign-in dialog and starts no service.
        assertEquals(View.VISIBLE, latestDialog().findViewById(R.id.loginName).getVisibility());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void stateBroadcastsRedrawStageRouteSpeedsAndError() throws Exception {
        MainActivity activity = start(false);
        Context app = RuntimeEnvironment.getApplication();
        // The route name with index 2 of 3 is shown as Германия (2/3), and the speed line begins
        // with the down arrow.
        VpnStateStore.broadcastState(app, VpnStage.CONNECTED, null, "Германия", 2, 3, 125_000, 2_500, 0, 0, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Подключено", text(activity, R.id.stageText));
        assertEquals("Германия (2/3)", text(activity, R.id.routeText));
        assertTrue(text(activity, R.id.speedText).startsWith("↓ "));
        assertEquals(View.GONE, activity.findViewById(R.id.errorCard).getVisibility());

        // A waiting-recovery broadcast carries an error detail, attempt 2 of 3 and the retry flag
        // set. The card shows the server-unreachable title and advice and keeps the raw detail
        // hidden until the toggle is pressed.
        VpnStateStore.broadcastState(app, VpnStage.WAITING_RECOVERY, "dial tcp: connection refused", "Германия", 2, 3, 0, 0, 2, 3, true, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorCard).getVisibility());
        assertEquals("Сервер недоступен", text(activity, R.id.errorTitle));
        assertEquals("Выберите другой маршрут или попробуйте позже.", text(activity, R.id.errorAdvice));
        // The attempts line gives attempt 2 of 3, and the retry flag adds a second line saying a
        // retry is scheduled.
        assertEquals("Попытка 2 из 3\nПовтор запланирован", text(activity, R.id.errorAttempts));
        assertEquals(View.GONE, activity.findViewById(R.id.errorDetails).getVisibility());
        // The toggle shows the raw detail and relabels itself to hide it again.
        activity.findViewById(R.id.errorDetailsToggle).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.errorDetails).getVisibility());
        assertEquals("dial tcp: connection refused", text(activity, R.id.errorDetails));
        assertEquals("Скрыть подробности", text(activity, R.id.errorDetailsToggle));
        // In this stage the speed line is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.speedText).getVisibility());

        // the profile texts of the service land on the profile card
        VpnStateStore.broadcastState(app, VpnStage.ERROR, app.getString(R.string.profile_expired), null, 0, 0, 0, 0, 0, 0, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The expired and invalid profile texts both produce the same profile title on the card.
        assertEquals("Профиль недействителен", text(activity, R.id.errorTitle));
        VpnStateStore.broadcastState(app, VpnStage.ERROR, app.getString(R.string.profile_invalid), null, 0, 0, 0, 0, 0, 0, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Профиль недействителен", text(activity, R.id.errorTitle));

        // stopped, the screen no longer listens
        MainActivity stopped = Robolectric.buildActivity(MainActivity.class).setup().stop().get();
        VpnStateStore.broadcastState(app, VpnStage.IDLE, null, null, 0, 0, 0, 0, 0, 0, false, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ошибка", text(stopped, R.id.stageText));
        assertEquals("Отключено", text(activity, R.id.stageText));
    }

    @Test
    public void accountButtonSignsInThroughTheDialog() throws Exception {
        MainActivity activity = start(false);
        activity.findViewById(R.id.accountButton).performClick();
        AlertDialog dialog = latestDialog();
        // Sign-in mode hides the e-mail field. The register toggle shows it and relabels the
        // positive button.
        assertEquals(View.GONE, dialog.findViewById(R.id.loginEmail).getVisibility());
        dialog.findViewById(R.id.loginModeRegister).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loginEmail).getVisibility());
        assertEquals("Зарегистрироваться", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.findViewById(R.id.loginModeSignIn).performClick();
        // Switching back to sign-in also hides the invite field.
        assertEquals(View.GONE, dialog.findViewById(R.id.loginInvite).getVisibility());

        ((EditText) dialog.findViewById(R.id.loginName)).setText(StandInServer.OWNER_LOGIN);
        ((EditText) dialog.findViewById(R.id.loginPassword)).setText(StandInServer.OWNER_PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        // A successful sign-in closes the dialog and fills activity.account.
        assertFalse(dialog.isShowing());
        assertEquals("owner", activity.account.username);
        assertEquals("owner · Владелец", text(activity, R.id.accountText));

        // signed in, the same button opens the account dialog
        activity.findViewById(R.id.accountButton).performClick();
        AlertDialog account = latestDialog();
        assertTrue(((TextView) account.findViewById(R.id.accountDetails)).getText().toString().contains("Роль: владелец"));
        // Owner accounts see the manage button but not account deletion.
        assertEquals(View.VISIBLE, account.findViewById(R.id.ownerManageButton).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.deleteAccountButton).getVisibility());
    }

    @Test
    public void forgotPasswordOpensTheResetDialog() throws Exception {
        MainActivity activity = start(false);
        activity.findViewById(R.id.accountButton).performClick();
        AlertDialog login = latestDialog();
        login.findViewById(R.id.loginForgot).performClick();
        // The login dialog closes before the reset dialog with its e-mail field opens.
        assertFalse(login.isShowing());
        assertNotNull(latestDialog().findViewById(R.id.resetEmail));
    }

    @Test
    public void temporaryPasswordPromptLeadsToChangePassword() throws Exception {
        // The server marks the owner as needing a new password, so signing in opens a prompt,
        // which becomes the activity's activeDialog.
        server.account(StandInServer.OWNER_LOGIN).mustChangePassword = true;
        MainActivity activity = start(true);
        AlertDialog prompt = latestDialog();
        assertSame(prompt, activity.activeDialog);
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button leads to a dialog whose change-password button opens the form, which
        // shows its explanatory message.
        latestDialog().findViewById(R.id.changePasswordButton).performClick();
        AlertDialog change = latestDialog();
        assertEquals(View.VISIBLE, change.findViewById(R.id.changePasswordMessage).getVisibility());
        ((EditText) change.findViewById(R.id.currentPassword)).setText(StandInServer.OWNER_PASSWORD);
        ((EditText) change.findViewById(R.id.newPassword)).setText("brand-new-pass-7");
        ((EditText) change.findViewById(R.id.confirmPassword)).setText("brand-new-pass-7");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        // After the change succeeds, the flag in the activity's account is cleared.
        assertFalse(activity.account.mustChangePassword);
    }

    @Test
    public void routeChoiceIsSavedAsPreferredRoute() throws Exception {
        MainActivity activity = start(false);
        activity.profile = profile();
        // applyState redraws the route button from the profile set just above, which enables it.
        activity.applyState(VpnStateStore.snapshot);
        activity.findViewById(R.id.routeButton).performClick();
        AlertDialog dialog = latestDialog();
        // Item 2 is Германия: item 0 is the automatic choice, followed by the routes in profile
        // order.
        shadowOf(dialog).clickOnItem(2);
        SharedPreferences prefs = activity.getSharedPreferences("mitatro.secure.v1", Context.MODE_PRIVATE);
        assertEquals("de", prefs.getString("preferred_route_id", null));
        assertEquals("Маршрут: Германия", text(activity, R.id.routeButton));

        activity.findViewById(R.id.routeButton).performClick();
        shadowOf(latestDialog()).clickOnItem(0);
        // Choosing item 0 removes the saved id instead of storing an empty one.
        assertNull(prefs.getString("preferred_route_id", null));
    }

    @Test
    public void splitTunnellingSavesExcludedPackagesAndShowsTheCount() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers a launcher activity for the package so that it gets a row in the dialog's app
        // list.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        MainActivity activity = start(false);
        activity.findViewById(R.id.splitButton).performClick();
        AlertDialog dialog = latestDialog();
        ListView list = dialog.findViewById(R.id.splitAppList);
        assertEquals("Без VPN: 0", ((TextView) dialog.findViewById(R.id.splitSelectedCount)).getText().toString());
        int row = -1;
        // The test does not assume a list order; it searches for the browser's row.
        for (int i = 0; i < list.getCount(); i++) {
            if (((InstalledApp) list.getItemAtPosition(i)).packageName.equals("org.example.browser")) row = i;
        }
        assertTrue(row >= 0);
        // performItemClick needs a row view, and a new one from the adapter is enough.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        assertEquals("Без VPN: 1", ((TextView) dialog.findViewById(R.id.splitSelectedCount)).getText().toString());
        // The positive button saves the selection as a set of excluded packages.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.singleton("org.example.browser"), activity.getSharedPreferences("split_tunneling", 0)
                .getStringSet("excluded_packages", null));
    }

    @Test
    public void updateButtonChecksDownloadsAndInstalls() throws Exception {
        // Version 42 is published with the three bytes 1, 2, 3 as its APK, which are compared
        // later with what the installer reads.
        server.publishRelease(42, "0.4.37", new byte[] {1, 2, 3});
        MainActivity activity = start(false);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.updateButton.performClick();
        // The button is disabled while the check runs and is enabled again afterwards.
        assertFalse(activity.updateButton.isEnabled());
        settle(activity);
        assertTrue(activity.updateButton.isEnabled());
        AlertDialog offer = latestDialog();
        assertEquals("Доступна версия 0.4.37", shadowOf(offer).getTitle().toString());
        // Accepting the offer downloads the release on the worker.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        // no install permission yet: the settings screen first, then the installer
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Robolectric keeps this flag between tests
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The installer receives a content URI for the downloaded file, together with the APK MIME
        // type.
        assertEquals(Uri.parse("content://ru.mitatro.app.updates/1k-0.4.37.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // the installer reads the verified file through UpdateFileProvider (not closed: closing needs java.io opened to Robolectric)
        assertArrayEquals(new byte[] {1, 2, 3}, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void subscriptionButtonSignsInFirst() throws Exception {
        MainActivity signedOut = start(false);
        signedOut.findViewById(R.id.subscriptionButton).performClick();
        // Signed out, the button starts no activity and opens the sign-in dialog.
        assertNull(shadowOf(signedOut).getNextStartedActivity());
        assertNotNull(latestDialog().findViewById(R.id.loginName));

        MainActivity signedIn = start(true);
        signedIn.findViewById(R.id.subscriptionButton).performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountDialogServicesDevicesAndLogout() throws Exception {
        // A message logged before start appears in the services log with a time prefix.
        VpnStateStore.INSTANCE.logMessage("маршрут nl недоступен");
        MainActivity activity = start(true);
        activity.findViewById(R.id.accountButton).performClick();
        latestDialog().findViewById(R.id.accountServicesButton).performClick();
        // Services item 0 opens the log, and item 2 opens the privacy text.
        shadowOf(latestDialog()).clickOnItem(0);
        String log = shadowOf(latestDialog()).getMessage().toString();
        // Each log line is HH:MM:SS, then two spaces, then the message.
        assertTrue(log, log.matches("\\d\\d:\\d\\d:\\d\\d  маршрут nl недоступен"));

        activity.findViewById(R.id.accountButton).performClick();
        latestDialog().findViewById(R.id.accountServicesButton).performClick();
        shadowOf(latestDialog()).clickOnItem(2);
        assertEquals("Конфиденциальность", shadowOf(latestDialog()).getTitle().toString());

        // devices: this device is listed; then log out
        activity.findViewById(R.id.accountButton).performClick();
        latestDialog().findViewById(R.id.manageDevicesButton).performClick();
        AlertDialog devices = latestDialog();
        // The device rows are filled in by worker tasks, so settle comes before the rows are read.
        settle(activity);
        ViewGroup rows = devices.findViewById(R.id.devicesList);
        // The first row is the current device, marked in its name.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.deviceName)).getText().toString().contains("это устройство"));
        activity.findViewById(R.id.accountButton).performClick();
        latestDialog().findViewById(R.id.logoutButton).performClick();
        settle(activity);
        assertNull(activity.account);
        assertEquals("Вход не выполнен", text(activity, R.id.accountText));
        // Logging out clears the account, resets the account line and sends the stop action to the
        // VPN service.
        assertEquals(MitaTroService.ACTION_STOP, shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void tvFocusMovesThroughControlsAndDialogLists() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        MainActivity activity = start(false);
        ViewGroup scroll = activity.findViewById(R.id.mainScroll);
        // The scroll view lets focus reach its children, and the power button starts focused.
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, scroll.getDescendantFocusability());
        View power = activity.findViewById(R.id.powerButton);
        assertTrue(power.isFocused());
        // Moving down from the power button finds another focusable view.
        View next = power.focusSearch(View.FOCUS_DOWN);
        assertNotNull(next);
        assertTrue(next.requestFocus());

        activity.profile = profile();
        activity.applyState(VpnStateStore.snapshot);
        activity.findViewById(R.id.routeButton).performClick();
        ListView list = latestDialog().getListView();
        // The route dialog's list holds focus once it opens.
        assertTrue(list.hasFocus() || list.isFocused());
    }
}
