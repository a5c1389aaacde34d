package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.List;

import org.json.JSONObject;

import app.api.AccountInfo;
import app.api.ApiClient;
import app.api.AuthRepository;
import app.api.ManagedUser;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * One Runnable multiplexes four unrelated actions; each constructor fixes the mode and decides how
 * the untyped payload, extra and input fields are cast in run(), so a field's meaning depends
 * entirely on which constructor built the object.
 */
public final class AccountActionTask implements Runnable {
    // Selects which action run() performs.
    public final int mode;
    /**
     * Holds a String (modes 0 and 2), a List of ManagedUser (mode 1) or an AlertDialog (mode 3);
     * reading it under the wrong mode throws ClassCastException.
     */
    public final Object payload;
    public final Object extra;
    public final TextView input;
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusView;

    /**
     * Mode 3 runs on the UI thread after a failed account deletion, re-enabling the form and
     * showing the error.
     */
    public AccountActionTask(EditText input, ProgressBar progressBar, AlertDialog payload, TextView statusView, MainActivity activity, Throwable extra) {
        this.mode = 3;
        this.input = input;
        this.progressBar = progressBar;
        this.payload = payload;
        this.statusView = statusView;
        this.activity = activity;
        this.extra = extra;
    }

    /**
     * Mode 1 runs on the UI thread and renders the admin user list into the given container.
     */
    public AccountActionTask(ProgressBar progressBar, MainActivity activity, List payload, TextView statusView, LinearLayout extra, TextView input) {
        this.mode = 1;
        this.progressBar = progressBar;
        this.activity = activity;
        this.payload = payload;
        this.statusView = statusView;
        this.extra = extra;
        this.input = input;
    }

    /**
     * Mode 2 runs on the executor and deletes the account with the given password.
     */
    public AccountActionTask(MainActivity activity, String payload, AlertDialog extra, EditText input, ProgressBar progressBar, TextView statusView) {
        this.mode = 2;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
        this.input = input;
        this.progressBar = progressBar;
        this.statusView = statusView;
    }

    /**
     * Mode 0 runs on the executor and requests a registration code for the given address.
     */
    public AccountActionTask(MainActivity activity, String payload, Button extra, ProgressBar progressBar, TextView statusView, EditText input) {
        this.mode = 0;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.input = input;
    }

    @Override
    public final void run() {
        Object outcome;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                String str = (String) this.payload;
                Button button = (Button) this.extra;
                ProgressBar progressBar = this.progressBar;
                TextView textView = this.statusView;
                EditText editText = (EditText) this.input;
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                try {
                    AuthRepository authRepository = mainActivity.repository;
                    if (authRepository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        // Unreachable in practice since throwUninitialized throws; the explicit
                        // throw lets the compiler treat authRepository as non-null below.
                        throw null;
                    }
                    authRepository.requestRegistrationCode(str);
                    outcome = Unit.INSTANCE;
                } catch (Throwable th) {
                    // Any failure, including the uninitialized repository, is captured instead of
                    // escaping the worker thread, so the UI is always told the outcome.
                    outcome = new Result.Failure(th);
                }
                // Success and failure each post exactly one follow-up to the UI thread; views must
                // not be touched here because this branch runs off the main thread.
                if (!(outcome instanceof Result.Failure)) {
                    mainActivity.runOnUiThread(new DeviceListTask(button, progressBar, textView, mainActivity, editText));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    mainActivity.runOnUiThread(new ErrorDisplayTask(button, progressBar, textView, mainActivity, error, 0));
                    return;
                }
                return;
            case 1:
                ProgressBar progressBar2 = this.progressBar;
                MainActivity mainActivity2 = this.activity;
                List<ManagedUser> list = (List) this.payload;
                TextView textView2 = this.statusView;
                LinearLayout linearLayout = (LinearLayout) this.extra;
                TextView textView3 = this.input;
                DateTimeFormatter dateTimeFormatter2 = MainActivity.DATE_FORMATTER;
                // 8 is View.GONE.
                progressBar2.setVisibility(8);
                AdminUserPanel adminUserPanel = new AdminUserPanel(linearLayout, progressBar2, textView3, textView2, mainActivity2);
                mainActivity2.getClass();
                List<ManagedUser> list2 = list;
                // Counts accounts whose status is exactly "active"; the overflow guard throws
                // rather than letting the count wrap negative past Integer.MAX_VALUE.
                int i = 0;
                for (ManagedUser managedUser : list2) {
                    if (managedUser.account.status.equals("active")) {
                        int i2 = i + 1;
                        if (i2 < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                        i = i2;
                    }
                }
                textView2.setText(mainActivity2.getString(R.string.admin_summary, Integer.valueOf(list2.size()), Integer.valueOf(i)));
                // Rows are rebuilt from scratch so repeated refreshes do not append duplicates.
                linearLayout.removeAllViews();
                for (ManagedUser managedUser2 : list2) {
                    View adminUserRow = mainActivity2.getLayoutInflater().inflate(R.layout.item_managed_user, linearLayout, false);
                    ((TextView) adminUserRow.findViewById(R.id.managedUsername)).setText(managedUser2.account.username);
                    TextView textView4 = (TextView) adminUserRow.findViewById(R.id.managedUserDetails);
                    AccountInfo accountInfo = managedUser2.account;
                    // Any status other than "active" is shown as suspended.
                    int iStatus = accountInfo.status.equals("active") ? R.string.account_status_active : R.string.account_status_suspended;
                    Object[] objArr = new Object[3];
                    String string = mainActivity2.getString(iStatus);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    objArr[0] = string;
                    objArr[1] = managedUser2.activeDevices;
                    objArr[2] = accountInfo.maxDevices;
                    textView4.setText(mainActivity2.getString(R.string.admin_user_details, objArr));
                    Button accountButton = (Button) adminUserRow.findViewById(R.id.manageUserButton);
                    // Owner accounts cannot be managed from this list.
                    accountButton.setEnabled(!Intrinsics.areEqual(accountInfo.role, "owner"));
                    accountButton.setOnClickListener(new DialogActionListener(adminUserPanel, managedUser2, mainActivity2));
                    // MATCH_PARENT width, WRAP_CONTENT height; the margin converts 8dp to pixels,
                    // e.g. 16px at density 2.0.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                    layoutParams.bottomMargin = (int) (8 * mainActivity2.getResources().getDisplayMetrics().density);
                    adminUserRow.setLayoutParams(layoutParams);
                    linearLayout.addView(adminUserRow);
                }
                return;
            case 2:
                MainActivity mainActivity3 = this.activity;
                String str2 = (String) this.payload;
                AlertDialog alertDialog = (AlertDialog) this.extra;
                TextView textView5 = this.input;
                ProgressBar progressBar3 = this.progressBar;
                TextView textView6 = this.statusView;
                DateTimeFormatter dateTimeFormatter3 = MainActivity.DATE_FORMATTER;
                try {
                    AuthRepository authRepository2 = mainActivity3.repository;
                    if (authRepository2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // Deletes the account on the server, then clears the stored session.
                    String token = authRepository2.getToken();
                    ApiClient apiClient = authRepository2.apiClient;
                    apiClient.sendRequest("/v1/account/delete", new JSONObject().put("password", str2), token, "POST");
                    // The session is cleared only after the delete call returns, so a failed
                    // request leaves the user signed in.
                    authRepository2.prefs.clearSession();
                    outcome = Unit.INSTANCE;
                } catch (Throwable th2) {
                    outcome = new Result.Failure(th2);
                }
                if (!(outcome instanceof Result.Failure)) {
                    mainActivity3.runOnUiThread(new AccountDialogTask(mainActivity3, alertDialog));
                }
                Throwable error2 = ResultUtils.exceptionOrNull(outcome);
                if (error2 != null) {
                    // Reuses this class in mode 3 to restore the dialog on the UI thread.
                    mainActivity3.runOnUiThread(new AccountActionTask((EditText) textView5, progressBar3, alertDialog, textView6, mainActivity3, error2));
                    return;
                }
                return;
            default:
                EditText editText2 = (EditText) this.input;
                ProgressBar progressBar4 = this.progressBar;
                AlertDialog alertDialog2 = (AlertDialog) this.payload;
                TextView textView7 = this.statusView;
                MainActivity mainActivity4 = this.activity;
                Throwable th3 = (Throwable) this.extra;
                DateTimeFormatter dateTimeFormatter4 = MainActivity.DATE_FORMATTER;
                editText2.setEnabled(true);
                progressBar4.setVisibility(8);
                // -1 is DialogInterface.BUTTON_POSITIVE, disabled while the request was in flight.
                alertDialog2.getButton(-1).setEnabled(true);
                String message = th3.getMessage();
                // Falls back to a generic text when the exception carries no message.
                if (message == null) {
                    message = mainActivity4.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                textView7.setText(mainActivity4.getString(R.string.activation_failed, message));
                // 0 is View.VISIBLE.
                textView7.setVisibility(0);
                return;
        }
    }
}
