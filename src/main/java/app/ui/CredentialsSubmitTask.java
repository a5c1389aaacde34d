/*
 * Performs the final password-reset step by passing the email, code and new password to the
 * repository, then posts the outcome with runOnUiThread. On success it posts an AccountDialogTask
 * built with (dialog, activity), which dismisses the dialog, shows a toast and reloads the
 * account. On failure it posts a PasswordResetTask in mode 0, which ends the form's busy state and
 * shows the error. The form views are held only so those follow-up tasks can update them.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;

public final class CredentialsSubmitTask implements Runnable {
    public final MainActivity activity;
    public final String newPassword;
    public final EditText confirmField;
    public final EditText newPasswordField;
    public final String email;
    public final EditText emailField;
    public final String code;
    public final EditText codeField;
    public final ProgressBar progressBar;
    public final AlertDialog dialog;
    public final TextView statusView;
    public final Button submitButton;

    public CredentialsSubmitTask(MainActivity activity, String email, String code, String newPassword, AlertDialog dialog, TextView statusView, EditText emailField, EditText codeField, EditText newPasswordField, EditText confirmField, Button submitButton, ProgressBar progressBar) {
        this.activity = activity;
        this.email = email;
        this.code = code;
        this.newPassword = newPassword;
        this.dialog = dialog;
        this.statusView = statusView;
        this.emailField = emailField;
        this.codeField = codeField;
        this.newPasswordField = newPasswordField;
        this.confirmField = confirmField;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        // Holds Unit on success or a Result.Failure wrapping the thrown error, so both outcomes
        // pass through the same checks below.
        Object result;
        try {
            if (activity.repository != null) {
                activity.repository.confirmPasswordReset(email, code, newPassword);
                result = Unit.INSTANCE;
            } else {
                // A missing repository throws here; the catch below turns that into a failure, so
                // it is reported on screen like any other error.
                Intrinsics.throwUninitializedPropertyAccessException("repository"); throw null;
            }

        }
        catch (Throwable thrown) {
            result = new Result.Failure(thrown);
        }
        // result is either Unit or a Failure, so exactly one of the two posts below happens.
        if (!(result instanceof Result.Failure)) {
            activity.runOnUiThread(new AccountDialogTask(dialog, activity));
        }
        Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            activity.runOnUiThread(new PasswordResetTask(statusView, activity, error, emailField, codeField, newPasswordField, confirmField, submitButton, dialog, progressBar, 0));
        }

    }
}
