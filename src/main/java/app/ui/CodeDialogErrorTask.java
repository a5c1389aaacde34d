/*
 * Reports a failed email-code step in the account dialog on the UI thread. Both modes first end
 * the dialog's busy state through setDialogBusy, then show a red status line built from the
 * error's message. Mode 0 uses the code-send-failed text and any other mode uses the
 * activation-failed text. Apart from the string chosen, the two branches do the same steps in the
 * same order.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class CodeDialogErrorTask implements Runnable {
    public final MainActivity activity;
    public final Throwable error;
    public final EditText emailField;
    public final EditText codeField;
    public final Button submitButton;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final TextView statusView;
    public final int mode;
    @Override
    public final void run() {
        switch(this.mode) {
            case 0:
                // Called with false so the fields and submit button can be used again for a retry
                // once the error is shown.
                MainActivity.setDialogBusy(
                        emailField, codeField, submitButton, dialog,
                        progressBar,false);

                int color = activity.getColor(R.color.danger);
                statusView.setTextColor(color);
                String message = error.getMessage();
                // Some exceptions carry no message; the generic error string keeps the formatted
                // status text from reading null.
                if(message == null) {
                    message =  activity.getString(R.string.generic_error);
                }
                statusView.setText(activity.getString(R.string.account_code_send_failed,message));
                // The status line stays hidden until there is something to show.
                statusView.setVisibility(View.VISIBLE);
                break;
            // Every mode other than 0 lands here, including values outside 0 and 1, and reports
            // the failure with the activation-failed text.
            default:
                MainActivity.setDialogBusy(
                        emailField, codeField, submitButton, dialog,
                        progressBar,
                        false);

                int dangerColor = activity.getColor(R.color.danger);
                statusView.setTextColor(dangerColor);
                String failureMessage = error.getMessage();
                if (failureMessage == null) {
                    failureMessage = activity.getString(R.string.generic_error);
                }
                statusView.setText(activity.getString(R.string.activation_failed, failureMessage));
                statusView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * mode is stored as given; run treats only 0 specially and sends every other value to the same
     * branch.
     */
    public CodeDialogErrorTask(TextView statusView, MainActivity activity, Throwable error, EditText emailField, EditText codeField, Button submitButton, AlertDialog dialog, ProgressBar progressBar, int mode) {
        this.statusView = statusView;
        this.activity = activity;
        this.error = error;
        this.emailField = emailField;
        this.codeField = codeField;
        this.submitButton = submitButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.mode = mode;
    }

}
