/*
 * Runs either a registration code request or the failure display of the password change dialog,
 * chosen by a mode fixed in the constructor. Mode 0 calls the activity's AuthRepository, turns any
 * throwable into a Result.Failure, and posts CodeSentTask or CodeDialogErrorTask to the UI thread.
 * AuthTask posts mode 1 when a password change fails; it re-enables the three password fields and
 * the positive button, hides the spinner and shows the message.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class ActivationTask implements Runnable {
    public final int mode;
    /**
     * Holds the email String in mode 0 and the confirm-password EditText in mode 1.
     */
    public final Object payload;
    /**
     * Holds the send-code Button in mode 0 and the failure Throwable in mode 1.
     */
    public final Object extra;
    /**
     * The code field in mode 0 and the current password field in mode 1; secondInput is the email
     * field or the new password field, respectively.
     */
    public final EditText firstInput;
    public final EditText secondInput;
    public final ProgressBar progressBar;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final TextView messageView;

    public ActivationTask(EditText currentPasswordInput, EditText newPasswordInput, EditText confirmPasswordInput, ProgressBar progressBar, AlertDialog dialog, TextView messageView, MainActivity activity, Throwable error) {
        this.mode = 1;
        this.firstInput = currentPasswordInput;
        this.secondInput = newPasswordInput;
        this.payload = confirmPasswordInput;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.messageView = messageView;
        this.activity = activity;
        this.extra = error;
    }

    public ActivationTask(MainActivity activity, String email, TextView messageView, EditText codeInput, EditText emailInput, Button sendCodeButton, AlertDialog dialog, ProgressBar progressBar) {
        this.mode = 0;
        this.activity = activity;
        this.payload = email;
        this.messageView = messageView;
        this.firstInput = codeInput;
        this.secondInput = emailInput;
        this.extra = sendCodeButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    /**
     * AccountFormClickListener queues mode 0 on the activity executor; the default branch updates
     * views and is posted with runOnUiThread.
     */
    @Override
    public final void run() {
        Object outcome;
        switch (this.mode) {
            case 0:
                String email = (String) this.payload;
                EditText codeInput = this.firstInput;
                EditText emailInput = this.secondInput;
                Button sendCodeButton = (Button) this.extra;
                try {
                    AuthRepository repository = activity.repository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // Any throwable, including the one for an uninitialised repository, is caught
                    // below, so a failed request ends in the error task instead of leaving run().
                    repository.requestRegistrationCode(email);
                    outcome = Unit.INSTANCE;
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    activity.runOnUiThread(new CodeSentTask(codeInput, emailInput, messageView, activity, sendCodeButton, dialog, progressBar));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    // The trailing 0 picks one CodeDialogErrorTask variant; AuthTask passes 1
                    // after a failed email change.
                    activity.runOnUiThread(new CodeDialogErrorTask(messageView, activity, error, emailInput, codeInput, sendCodeButton, dialog, progressBar, 0));
                    return;
                }
                return;
            default:
                EditText currentPasswordInput = this.firstInput;
                EditText newPasswordInput = this.secondInput;
                EditText confirmPasswordInput = (EditText) this.payload;
                Throwable failure = (Throwable) this.extra;
                // Re-enables the same views that AccountFormClickListener disabled before starting
                // the password change.
                currentPasswordInput.setEnabled(true);
                newPasswordInput.setEnabled(true);
                confirmPasswordInput.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // A null message falls back to generic_error.
                String message = failure.getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                messageView.setText(activity.getString(R.string.activation_failed, message));
                messageView.setVisibility(View.VISIBLE);
                return;
        }
    }
}
