package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;

/**
 * Worker-thread step that confirms a password reset with email, new password and code, then posts
 * either the success task or an error task to the UI thread.
 */
public final class CredentialsSubmitTask implements Runnable {
    public final MainActivity activity;
    public final String code;
    public final EditText codeField;
    public final EditText confirmField;
    public final String email;
    public final EditText emailField;
    public final String password;
    public final EditText passwordField;
    public final ProgressBar progressBar;
    public final AlertDialog dialog;
    public final TextView statusView;
    public final Button submitButton;

    public CredentialsSubmitTask(MainActivity activity, String email, String password, String code, AlertDialog dialog, TextView statusView, EditText emailField, EditText passwordField, EditText confirmField, EditText codeField, Button submitButton, ProgressBar progressBar) {
        this.activity = activity;
        this.email = email;
        this.password = password;
        this.code = code;
        this.dialog = dialog;
        this.statusView = statusView;
        this.emailField = emailField;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.codeField = codeField;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        PasswordResetTask resetTask;
        MainActivity activity0 = activity;
        String  email0 = email;
        String  pass = password;
        String  code0 = code;
        DateTimeFormatter fmt = MainActivity.DATE_FORMATTER;
        Object result;
        try {
            // A repository that has not been set up is thrown as an uninitialized error, caught
            // below and shown as a failure like any network error.
            if (activity0.repository != null) {
                activity0.repository.confirmPasswordReset(email0, pass, code0);
                result = Unit.INSTANCE;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("repository"); throw null;
            }

        }
        catch (Throwable error) {
            result = new Result.Failure(error);
        }
        // Exactly one of the two posts runs: success dismisses the dialog, failure re-enables the
        // form with mode 0 (activation_failed text).
        if (!(result instanceof Result.Failure)) {
            activity0.runOnUiThread(new AccountDialogTask(dialog,this.activity));
        }
        Throwable exceptionOrNull = ResultUtils.exceptionOrNull(result);
        if (exceptionOrNull != null) {
            resetTask = new PasswordResetTask(statusView, activity0, exceptionOrNull,emailField,passwordField, confirmField, codeField, submitButton, dialog, progressBar, 0);
            activity0.runOnUiThread(resetTask);
        }

    }
}
