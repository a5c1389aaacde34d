/*
 * Runs device listing, invite creation and device revocation for MainActivity, picked by mode, and
 * turns each result into UI work. Modes 0, 1 and 3 call AuthRepository, or its ApiClient, on the
 * calling thread. Any thrown error is wrapped as a Result.Failure, and a success task or an error
 * task is then posted with runOnUiThread. Mode 2 is the UI-thread follow-up that mode 1 posts: it
 * restores the invite button and shows the new invite code. The three Object fields hold different
 * types in each mode, so only the constructor that set them tells what they are.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.AuthRepository;
import app.api.DeviceInfo;
import app.api.InviteInfo;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class BackgroundTask implements Runnable {

    public final MainActivity activity;

    /**
     * A ProgressBar in modes 0 to 2. In mode 3 it holds the DeviceInfo being revoked.
     */
    public final Object progressBar;

    /**
     * The device list LinearLayout in mode 0, the invite Button in modes 1 and 2, and the
     * DeviceRefreshAction in mode 3.
     */
    public final Object firstView;

    /**
     * The TextView for errors in modes 0, 1 and 3. In mode 2 it holds the created InviteInfo.
     */
    public final Object messageView;

    public final int mode;

    /**
     * Mode 0: fetches the account's devices and fills deviceList.
     */
    public BackgroundTask(LinearLayout deviceList, ProgressBar progressBar, TextView messageView, MainActivity activity) {
        this.mode = 0;
        this.activity = activity;
        this.progressBar = progressBar;
        this.firstView = deviceList;
        this.messageView = messageView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Holds either the operation's value or a Result.Failure. ResultUtils.exceptionOrNull
        // later tells the two apart.
        Object outcome;
        switch (this.mode) {
            case 0: {
                TextView messageView = (TextView) this.messageView;
                LinearLayout deviceList = (LinearLayout) this.firstView;
                ProgressBar progressBar = (ProgressBar) this.progressBar;
                try {
                    AuthRepository repository = activity.repository;
                    if (repository != null) {
                        outcome = repository.listDevices();
                    } else {
                        // This call sits inside the try, so a repository that was never set is
                        // reported through the error task like any other failure. It does not
                        // escape run().
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    // A non-failure outcome is taken to be the device List and is handed to
                    // DeviceListTask on the UI thread.
                    activity.runOnUiThread(new DeviceListTask(progressBar, activity, (List) outcome, deviceList, messageView));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    activity.runOnUiThread(new ErrorMessageTask(progressBar, messageView, activity, error, 0));
                    break;
                }
                break;
            }
            case 1: {
                Button inviteButton = (Button) this.firstView;
                ProgressBar progressBar = (ProgressBar) this.progressBar;
                try {
                    AuthRepository repository = activity.repository;
                    if (repository != null) {
                        outcome = repository.createInvite();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    // The success path reuses this class in mode 2 with the created InviteInfo, so
                    // the button and dialog work happens on the UI thread.
                    activity.runOnUiThread(new BackgroundTask(inviteButton, progressBar, activity, (InviteInfo) outcome));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    activity.runOnUiThread(new ErrorDisplayTask(inviteButton, progressBar, (TextView) this.messageView, activity, error, 1));
                    break;
                }
                break;
            }
            case 2: {
                Button inviteButton = (Button) this.firstView;
                ProgressBar progressBar = (ProgressBar) this.progressBar;
                // Mode 2 changes views directly, so it relies on being posted with runOnUiThread,
                // as mode 1 does.
                inviteButton.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                String inviteCode = ((InviteInfo) this.messageView).code;
                new AlertDialog.Builder(activity).setTitle(R.string.admin_invite_title).setMessage(activity.getString(R.string.admin_invite_message, inviteCode)).setPositiveButton(R.string.action_copy, new CopyInviteListener(activity, inviteCode)).setNegativeButton(R.string.action_close, null).show();
                break;
            }
            default: {
                DeviceInfo device = (DeviceInfo) this.progressBar;
                try {
                    AuthRepository repository = activity.repository;
                    if (repository != null) {
                        String deviceId = device.id;
                        String token = repository.getToken();
                        ApiClient apiClient = repository.apiClient;
                        // The revoke is a POST carrying only the deviceId and the session token.
                        // The response is not read, and Unit marks success.
                        apiClient.sendRequest("/v1/account/devices/revoke", new JSONObject().put("deviceId", deviceId), token, "POST");
                        outcome = Unit.INSTANCE;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    // On success the device list refresh action is passed on through
                    // ContextActionTask.
                    activity.runOnUiThread(new ContextActionTask(activity, (DeviceRefreshAction) this.firstView, 0));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    // On failure only the message view is updated, through UiStateUpdate. The
                    // device list is not refreshed.
                    activity.runOnUiThread(new UiStateUpdate((TextView) this.messageView, activity, error));
                    break;
                }
                break;
            }
        }
    }

    /**
     * Mode 1: creates an invite while inviteButton and progressBar show the request state.
     */
    public BackgroundTask(Button inviteButton, ProgressBar progressBar, TextView messageView, MainActivity activity) {
        this.mode = 1;
        this.activity = activity;
        this.firstView = inviteButton;
        this.progressBar = progressBar;
        this.messageView = messageView;
    }

    /**
     * Mode 3; the revokeButton argument is not stored, and progressBar holds the DeviceInfo to
     * revoke.
     */
    public BackgroundTask(Button revokeButton, TextView messageView, DeviceRefreshAction refreshAction, DeviceInfo device, MainActivity activity) {
        this.mode = 3;
        this.activity = activity;
        this.progressBar = device;
        this.firstView = refreshAction;
        this.messageView = messageView;
    }

    /**
     * Mode 2: built from mode 1's success path. The InviteInfo is stored in messageView.
     */
    public BackgroundTask(Button inviteButton, ProgressBar progressBar, MainActivity activity, InviteInfo invite) {
        this.mode = 2;
        this.firstView = inviteButton;
        this.progressBar = progressBar;
        this.activity = activity;
        this.messageView = invite;
    }
}
