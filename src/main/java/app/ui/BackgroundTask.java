package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

/**
 * Multi-mode task; the Object fields hold different types per mode, set only by the matching
 * constructor: mode 0 lists devices, 1 creates an invite, 2 shows the invite dialog, 3 revokes a
 * device.
 */
public final class BackgroundTask implements Runnable {

    public final MainActivity activity;

    public final Object progressBar;

    public final Object firstView;

    public final Object messageView;

    public final int mode;

    public BackgroundTask(LinearLayout linearLayout, ProgressBar progressBar, TextView textView, MainActivity mainActivity) {
        this.mode = 0;
        this.activity = mainActivity;
        this.progressBar = progressBar;
        this.firstView = linearLayout;
        this.messageView = textView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object obj;
        MainActivity mainActivity = this.activity;
        Object obj2 = this.messageView;
        Object obj3 = this.firstView;
        Object obj4 = this.progressBar;
        switch (this.mode) {
            case 0:
                TextView textView = (TextView) obj2;
                LinearLayout linearLayout = (LinearLayout) obj3;
                ProgressBar progressBar = (ProgressBar) obj4;
                try {
                    AuthRepository authRepository = mainActivity.repository;
                    if (authRepository != null) {
                        obj = authRepository.listDevices();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                } catch (Throwable th) {
                    obj = new Result.Failure(th);
                }
                // Success and failure each post exactly one UI task; views are only touched on the
                // UI thread.
                if (!(obj instanceof Result.Failure)) {
                    mainActivity.runOnUiThread(new DeviceListTask(progressBar, mainActivity, (List) obj, linearLayout, textView));
                }
                Throwable a2 = ResultUtils.exceptionOrNull(obj);
                if (a2 != null) {
                    mainActivity.runOnUiThread(new ErrorMessageTask(progressBar, textView, mainActivity, a2, 0));
                    break;
                }
                break;
            case 1:
                Button button = (Button) obj3;
                ProgressBar progressBar2 = (ProgressBar) obj4;
                try {
                    AuthRepository authRepository2 = mainActivity.repository;
                    if (authRepository2 != null) {
                        obj = authRepository2.createInvite();
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                } catch (Throwable th2) {
                    obj = new Result.Failure(th2);
                }
                if (!(obj instanceof Result.Failure)) {
                    // Posts this class again in mode 2 to show the new invite code on the UI
                    // thread.
                    mainActivity.runOnUiThread(new BackgroundTask(button, progressBar2, mainActivity, (InviteInfo) obj));
                }
                Throwable a3 = ResultUtils.exceptionOrNull(obj);
                if (a3 != null) {
                    mainActivity.runOnUiThread(new ErrorDisplayTask(button, progressBar2, (TextView) obj2, mainActivity, a3, 1));
                    break;
                }
                break;
            case 2:
                Button button2 = (Button) obj3;
                ProgressBar progressBar3 = (ProgressBar) obj4;
                // Mode 2 runs on the UI thread: it resets the button and hides the spinner before
                // showing the code.
                button2.setEnabled(true);
                progressBar3.setVisibility(8);
                String str = ((InviteInfo) obj2).code;
                new AlertDialog.Builder(mainActivity).setTitle(R.string.admin_invite_title).setMessage(mainActivity.getString(R.string.admin_invite_message, str)).setPositiveButton(R.string.action_copy, new CopyInviteListener(mainActivity, str)).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).show();
                break;
            default:
                DeviceInfo deviceInfo = (DeviceInfo) obj4;
                try {
                    AuthRepository authRepository3 = mainActivity.repository;
                    if (authRepository3 != null) {
                        String str2 = deviceInfo.id;
                        String token = authRepository3.getToken();
                        ApiClient apiClient = authRepository3.apiClient;
                        // Token is read just before the request; a failure here becomes a Failure
                        // and is shown in the message view.
                        apiClient.sendRequest("/v1/account/devices/revoke", new JSONObject().put("deviceId", str2), token, "POST");
                        obj = Unit.INSTANCE;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                } catch (Throwable th3) {
                    obj = new Result.Failure(th3);
                }
                if (!(obj instanceof Result.Failure)) {
                    // On success the device list refresh action is passed on through
                    // DelayedReconnect.
                    mainActivity.runOnUiThread(new DelayedReconnect(mainActivity, (DeviceRefreshAction) obj3, 0));
                }
                Throwable a4 = ResultUtils.exceptionOrNull(obj);
                if (a4 != null) {
                    mainActivity.runOnUiThread(new UiStateUpdate((TextView) obj2, mainActivity, a4));
                    break;
                }
                break;
        }
    }

    /**
     * Mode 1, invite creation; messageView receives error text.
     */
    public BackgroundTask(Button button, ProgressBar progressBar, TextView textView, MainActivity mainActivity) {
        this.mode = 1;
        this.activity = mainActivity;
        this.firstView = button;
        this.progressBar = progressBar;
        this.messageView = textView;
    }

    /**
     * Mode 3; the button argument is not stored, and progressBar holds the DeviceInfo to revoke.
     */
    public BackgroundTask(Button button, TextView textView, DeviceRefreshAction deviceRefreshAction, DeviceInfo deviceInfo, MainActivity mainActivity) {
        this.mode = 3;
        this.activity = mainActivity;
        this.progressBar = deviceInfo;
        this.firstView = deviceRefreshAction;
        this.messageView = textView;
    }

    /**
     * Mode 2; messageView holds the InviteInfo, not a view.
     */
    public BackgroundTask(Button button, ProgressBar progressBar, MainActivity mainActivity, InviteInfo inviteInfo) {
        this.mode = 2;
        this.firstView = button;
        this.progressBar = progressBar;
        this.activity = mainActivity;
        this.messageView = inviteInfo;
    }
}
