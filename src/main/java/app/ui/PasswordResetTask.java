/*
 * Drives the password-reset request step and reports failures for both reset steps. Built with an
 * email it runs in mode 2: it sends the trimmed email to the reset-request endpoint through the
 * repository's API client. It then posts an AuthTask on success, or a copy of itself in mode 1 on
 * failure, using runOnUiThread. Modes 0 and 1 end the form's busy state and show a red status
 * line: mode 0 for a failed confirmation, mode 1 for a failed code request.
 */
package app.ui;

import android.app.AlertDialog;
import kotlin.text.StringsKt;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class PasswordResetTask implements Runnable {


    public final int mode;
    public final TextView statusView;
    public final MainActivity activity;
    /**
     * Holds the email String in mode 2 and the Throwable being reported in modes 0 and 1; run
     * casts it by mode, so mode and payload must match as the two constructors set them.
     */
    public final Serializable payload;
    public final EditText emailField;
    public final EditText codeField;
    public final EditText passwordField;
    public final EditText confirmField;
    public final Button submitButton;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    @Override
    public final void run() {

        switch (mode) {
            case 0: {
                // Mode 0 is posted by CredentialsSubmitTask when the final confirm call fails; the
                // form is taken out of its busy state before the error is shown.
                MainActivity.setFormBusy(
                        emailField, codeField, passwordField,
                        confirmField, submitButton, dialog,
                        progressBar, false);

                statusView.setTextColor(activity.getColor(R.color.danger));
                String message = ((Throwable) payload).getMessage();
                // A null message falls back to the generic error text so the status line never
                // reads null.
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                }
                String failureText = activity.getString(
                        R.string.activation_failed,message);
                statusView.setText(failureText);
                statusView.setVisibility(View.VISIBLE);
                return;
            }
            // Mode 1 is posted by mode 2 below when the code request fails, and it uses the
            // code-send-failed text instead.
            case 1: {
                MainActivity.setFormBusy(
                        emailField,codeField,passwordField,
                        confirmField, submitButton, dialog,
                        progressBar,  false);

                statusView.setTextColor(activity.getColor(R.color.danger));
                String message = ((Throwable) payload).getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                }
                String sendFailedText = activity.getString(
                        R.string.account_code_send_failed,message);
                statusView.setText(sendFailedText);
                statusView.setVisibility(View.VISIBLE);
                return;
            }
            // Any mode other than 0 and 1 takes this branch; the email constructor sets mode 2.
            default:
                String email = (String) this.payload;
                Object result;
                try
                {
                    AuthRepository authRepository = activity.repository;
                    if(authRepository != null) {
                        // Leading and trailing spaces typed into the email field are dropped
                        // before the request is built.
                        String trimmedEmail = StringsKt.trim(email).toString();
                        ApiClient apiClient = authRepository.apiClient;
                        // Any exception from the request is caught below and reported through mode
                        // 1; reaching the next line means the request returned normally.
                        apiClient.sendRequest(
                                "/v1/auth/password-reset/request",
                                new JSONObject().put("email", trimmedEmail),
                                null,
                                "POST");
                        result = Unit.INSTANCE;
                    } else {
                        // A missing repository throws here, and the catch reports it the same way
                        // as a failed request.
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                }
                catch (Throwable throwable) {
                    result = new Result.Failure(throwable);
                }



                // result is either Unit or a Failure, so exactly one of the AuthTask post and the
                // error post happens.
                if(!(result instanceof Result.Failure))
                {
                    activity.runOnUiThread(new AuthTask(
                            emailField,
                            codeField,
                            passwordField,
                            confirmField,
                            statusView,
                            activity,
                            submitButton,
                            dialog,
                            progressBar));
                }
                Throwable error = ResultUtils.exceptionOrNull(result);
                if(error != null) {
                    PasswordResetTask errorTask = new PasswordResetTask(
                            statusView, activity, error,
                            emailField, codeField, passwordField, confirmField, submitButton, dialog, progressBar,1);
                    activity.runOnUiThread(errorTask);
                }
                break;

        }

        }

    /**
     * Email form: sets mode 2 and stores the email as the payload for the request step.
     */
    public PasswordResetTask(MainActivity activity, String email, TextView statusView, EditText emailField, EditText codeField, EditText passwordField, EditText confirmField, Button submitButton, AlertDialog dialog, ProgressBar progressBar) {
        this.mode = 2;
        this.activity = activity;
        this.payload = email;
        this.statusView = statusView;
        this.emailField = emailField;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.submitButton = submitButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    /**
     * Error form: stores the Throwable as the payload; the callers here pass 0 or 1 to choose
     * which message run shows.
     */
    public PasswordResetTask(TextView statusView, MainActivity activity, Throwable error, EditText emailField, EditText codeField, EditText passwordField, EditText confirmField, Button submitButton, AlertDialog dialog, ProgressBar progressBar,int mode) {
        this.mode = mode;
        this.statusView = statusView;
        this.activity = activity;
        this.payload = error;
        this.emailField = emailField;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.submitButton = submitButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }
}
