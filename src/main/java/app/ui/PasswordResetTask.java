package app.ui;

import android.app.AlertDialog;
import kotlin.text.StringsKt;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

import app.api.ApiClient;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * One runnable for the reset-code flow. Mode 0 shows an activation_failed error and mode 1 a
 * code_send_failed error, both with a Throwable payload. Mode 2, set by the email constructor,
 * sends the reset request with a String payload on a worker thread.
 */
public final class PasswordResetTask implements Runnable {


    public final int mode;
    public final TextView statusView;
    public final MainActivity activity;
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
            case 0:
                // The form is unlocked before the message is shown so the user can correct input
                // and retry.
                MainActivity.setFormBusy(
                        emailField, codeField, passwordField,
                        confirmField, submitButton, dialog,
                        progressBar, false);

                TextView textView = statusView;
                textView.setTextColor(activity.getColor(R.color.danger));
                // The payload is cast to Throwable, so modes 0 and 1 must only be built through
                // the Throwable constructor.
                String message = ((Throwable) payload).getMessage();
                // A message-less exception falls back to the generic error text rather than
                // showing "null".
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                }
                String failureText = activity.getString(
                        R.string.activation_failed,message);
                textView.setText(failureText);
                textView.setVisibility(View.VISIBLE);
                return;
            case 1:
                MainActivity.setFormBusy(
                        emailField,codeField,passwordField,
                        confirmField, submitButton, dialog,
                        progressBar,  false);

                TextView textView2 = statusView;
                textView2.setTextColor(activity.getColor(R.color.danger));
                String message3 = ((Throwable) payload).getMessage();
                if (message3 == null) {
                    message3 = activity.getString(R.string.generic_error);
                }
                String sendFailedText = activity.getString(
                        R.string.account_code_send_failed,message3);
                textView2.setText(sendFailedText);
                textView2.setVisibility(View.VISIBLE);
                return;
            default:
                MainActivity mainActivity = this.activity;
                // In mode 2 the payload is the raw email; it is trimmed before sending so stray
                // spaces do not yield a different address.
                String email = (String) this.payload;
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                Object result;
                try
                {
                    AuthRepository authRepository = mainActivity.repository;
                    if(authRepository != null) {
                        String trim = StringsKt.trim(email).toString();
                        ApiClient apiClient = authRepository.apiClient;
                        // Send the reset request using the client's default options.
                        apiClient.sendRequest(
                                "/v1/auth/password-reset/request",
                                new JSONObject().put("email", trim),
                                null,
                                "POST");
                        result = Unit.INSTANCE;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                }
                catch (Throwable throwable) {
                    result = new Result.Failure(throwable);
                }



                // On success AuthTask moves the dialog to the code-entry step; on failure mode 1
                // reports that sending the code failed.
                if(!(result instanceof Result.Failure))
                {
                    mainActivity.runOnUiThread(new AuthTask(
                            emailField,
                            codeField,
                            passwordField,
                            confirmField,
                            statusView,
                            mainActivity,
                            submitButton,
                            dialog,
                            progressBar));
                }
                Throwable error = ResultUtils.exceptionOrNull(result);
                if(error != null) {
                    PasswordResetTask errorTask = new PasswordResetTask(
                            statusView, activity, error,
                            emailField, codeField, passwordField, confirmField, submitButton, dialog, progressBar,1);
                    mainActivity.runOnUiThread(errorTask);
                }
                break;

        }

        }

    /**
     * Building with an email always selects mode 2, the network request.
     */
    public PasswordResetTask(MainActivity mainActivity, String email, TextView textView, EditText emailField, EditText codeField, EditText passwordField, EditText confirmField, Button button, AlertDialog alertDialog, ProgressBar progressBar) {
        this.mode = 2;
        this.activity = mainActivity;
        this.payload = email;
        this.statusView = textView;
        this.emailField = emailField;
        this.codeField = codeField;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.submitButton = button;
        this.dialog = alertDialog;
        this.progressBar = progressBar;
    }

    public PasswordResetTask(TextView statusView, MainActivity mainActivity, Throwable error, EditText emailField, EditText codeField, EditText passwordField, EditText confirmField, Button submitButton, AlertDialog dialog, ProgressBar progressBar,int mode) {
        this.mode = mode;
        this.statusView = statusView;
        this.activity = mainActivity;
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
