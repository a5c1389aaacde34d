/*
 * Runs one of four account jobs, chosen by a mode that each constructor fixes. The arguments sit
 * in shared untyped fields that run() casts back per mode. Modes 0 and 2 call the activity's
 * AuthRepository, wrap any throwable in a Result.Failure, and post a follow-up Runnable to the UI
 * thread for success or for failure. When mode 2 fails, it posts a new instance built with the
 * mode 3 constructor, and that branch re-enables the password dialog and shows the error. Mode 1
 * fills an admin user list directly from a List of ManagedUser.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public final class AccountActionTask implements Runnable {
    // Selects which action run() performs.
    public final int mode;
    /**
     * Holds the email String in mode 0, the List of ManagedUser in mode 1, the password String in
     * mode 2 and the AlertDialog in mode 3; run() casts it according to mode.
     */
    public final Object payload;
    /**
     * Holds the send Button in mode 0, the list LinearLayout in mode 1, the AlertDialog in mode 2
     * and the Throwable to report in mode 3.
     */
    public final Object extra;
    /**
     * Typed as TextView, but it holds an EditText in modes 0, 2 and 3; in mode 1 it is a plain
     * TextView that is passed on to AdminUserPanel.
     */
    public final TextView input;
    public final MainActivity activity;
    public final ProgressBar progressBar;
    public final TextView statusView;

    /**
     * Mode 3 shows a failed request's error in the password dialog and makes the dialog usable
     * again; the mode 2 failure path posts it.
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
     * Mode 1 renders the given users into the container passed as extra, and statusView receives
     * the summary line.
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
     * Mode 2 sends an account delete request with the given password and reports the outcome back
     * through runOnUiThread.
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
     * Mode 0 requests a registration code for the given email; success and failure are each posted
     * back with runOnUiThread.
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

    /**
     * Dispatches on mode; any value other than 0, 1 or 2 falls to the default branch, and only the
     * mode 3 constructor produces such a value.
     */
    @Override
    public final void run() {
        Object outcome;
        switch (this.mode) {
            case 0:
                String email = (String) this.payload;
                Button sendButton = (Button) this.extra;
                EditText codeInput = (EditText) this.input;
                try {
                    AuthRepository repository = activity.repository;
                    // repository is a late-initialised property of the activity; if it is still
                    // null, the Kotlin intrinsic throws, and the catch turns that into a failure
                    // like any request error.
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        // Unreachable in practice since throwUninitialized throws; the explicit
                        // throw lets the compiler treat repository as non-null below.
                        throw null;
                    }
                    repository.requestRegistrationCode(email);
                    // Unit marks success, so outcome is either Unit or a Result.Failure, and the
                    // two checks below pick exactly one UI follow-up.
                    outcome = Unit.INSTANCE;
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    activity.runOnUiThread(new DeviceListTask(sendButton, progressBar, statusView, activity, codeInput));
                }
                // The error branch relies on exceptionOrNull returning the throwable wrapped by
                // the failure; ErrorDisplayTask mode 0 then reports it.
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    activity.runOnUiThread(new ErrorDisplayTask(sendButton, progressBar, statusView, activity, error, 0));
                    return;
                }
                return;
            case 1:
                List<ManagedUser> users = (List) this.payload;
                TextView summaryView = this.statusView;
                LinearLayout listContainer = (LinearLayout) this.extra;
                TextView emptyView = this.input;
                // Hides the spinner first; the rest of this branch rebuilds the summary and every
                // row from users.
                progressBar.setVisibility(View.GONE);
                // One panel instance is shared by the click listeners of all rows.
                AdminUserPanel adminUserPanel = new AdminUserPanel(listContainer, progressBar, emptyView, summaryView, activity);
                activity.getClass();
                // Counts users whose account status is exactly "active"; the check throws instead
                // of wrapping past Integer.MAX_VALUE, the only case in which nextCount turns
                // negative.
                int activeCount = 0;
                for (ManagedUser user : users) {
                    if (user.account.status.equals("active")) {
                        int nextCount = activeCount + 1;
                        if (nextCount < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                        activeCount = nextCount;
                    }
                }
                // Formats the total and active counts; for example, five users with three active
                // fill admin_summary with 5 and 3.
                summaryView.setText(activity.getString(R.string.admin_summary, Integer.valueOf(users.size()), Integer.valueOf(activeCount)));
                // Clearing the container first keeps repeated runs from stacking duplicate rows.
                listContainer.removeAllViews();
                for (ManagedUser user : users) {
                    View adminUserRow = activity.getLayoutInflater().inflate(R.layout.item_managed_user, listContainer, false);
                    ((TextView) adminUserRow.findViewById(R.id.managedUsername)).setText(user.account.username);
                    TextView detailsView = (TextView) adminUserRow.findViewById(R.id.managedUserDetails);
                    AccountInfo accountInfo = user.account;
                    // Any status other than "active" gets the suspended label.
                    int statusLabelId = accountInfo.status.equals("active") ? R.string.account_status_active : R.string.account_status_suspended;
                    Object[] detailsArgs = new Object[3];
                    String statusLabel = activity.getString(statusLabelId);
                    Intrinsics.checkNotNullExpressionValue(statusLabel, "getString(...)");
                    detailsArgs[0] = statusLabel;
                    // The details arguments are, in order, the status label, the active device
                    // count and the account's device limit.
                    detailsArgs[1] = user.activeDevices;
                    detailsArgs[2] = accountInfo.maxDevices;
                    detailsView.setText(activity.getString(R.string.admin_user_details, detailsArgs));
                    Button manageButton = (Button) adminUserRow.findViewById(R.id.manageUserButton);
                    // Rows for accounts with role "owner" get a disabled manage button, so those
                    // rows offer no dialog.
                    manageButton.setEnabled(!Intrinsics.areEqual(accountInfo.role, "owner"));
                    manageButton.setOnClickListener(new DialogActionListener(adminUserPanel, user, activity));
                    // The margin converts 8dp to pixels, e.g. 16px at density 2.0.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = (int) (8 * activity.getResources().getDisplayMetrics().density);
                    adminUserRow.setLayoutParams(layoutParams);
                    listContainer.addView(adminUserRow);
                }
                return;
            case 2:
                String password = (String) this.payload;
                AlertDialog deleteDialog = (AlertDialog) this.extra;
                try {
                    AuthRepository repository = activity.repository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // Deletes the account on the server, then clears the stored session.
                    String token = repository.getToken();
                    // The token goes with a POST body holding the password to the delete endpoint;
                    // clearSession runs only if sendRequest returned without throwing, so a failed
                    // delete keeps the local session.
                    ApiClient apiClient = repository.apiClient;
                    apiClient.sendRequest("/v1/account/delete", new JSONObject().put("password", password), token, "POST");
                    repository.prefs.clearSession();
                    outcome = Unit.INSTANCE;
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    // On success, the dialog is handed to AccountDialogTask on the UI thread.
                    activity.runOnUiThread(new AccountDialogTask(activity, deleteDialog));
                }
                Throwable deleteError = ResultUtils.exceptionOrNull(outcome);
                if (deleteError != null) {
                    // On failure, this class is reposted through the mode 3 constructor with the
                    // same input, spinner, dialog and status view, so the default branch can undo
                    // the busy state.
                    activity.runOnUiThread(new AccountActionTask((EditText) input, progressBar, deleteDialog, statusView, activity, deleteError));
                    return;
                }
                return;
            default:
                EditText passwordInput = (EditText) this.input;
                AlertDialog dialog = (AlertDialog) this.payload;
                Throwable failure = (Throwable) this.extra;
                // Undoes the busy state: the field is re-enabled and the spinner hidden before the
                // message appears.
                passwordInput.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // The positive button was disabled while the request was in flight.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // A throwable without a message falls back to generic_error, so activation_failed
                // always receives a non-null argument.
                String message = failure.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                statusView.setText(activity.getString(R.string.activation_failed, message));
                statusView.setVisibility(View.VISIBLE);
                return;
        }
    }
}
