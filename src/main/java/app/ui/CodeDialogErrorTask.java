package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * UI-thread error display for the code dialog: mode 0 reports that sending the code failed, any
 * other mode reports that activation failed. Both modes unlock the form first.
 */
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
                // Unlocking comes first so a failed request never leaves the dialog stuck in its
                // busy state.
                MainActivity.setDialogBusy(
                        emailField, codeField, submitButton, dialog,
                        progressBar,false);

                MainActivity mainActivity = this.activity;
                int color = mainActivity.getColor(R.color.danger);
                TextView textView = this.statusView;
                textView.setTextColor(color);
                String message = error.getMessage();
                // Exceptions without a message fall back to the generic error string inside the
                // formatted text.
                if(message == null) {
                    message =  mainActivity.getString(R.string.generic_error);
                }
                String message2 = mainActivity.getString(R.string.account_code_send_failed,message);
                textView.setText(message2);
                // 0 is View.VISIBLE; the status line stays hidden until there is something to
                // show.
                textView.setVisibility(0);
                break;
            default:
                MainActivity.setDialogBusy(
                        emailField, codeField, submitButton, dialog,
                        progressBar,
                        false);

                Context context = activity;
                int dangerColor = context.getColor(R.color.danger);
                TextView statusText = statusView;
                statusText.setTextColor(dangerColor);
                String failureMessage = error.getMessage();
                if (failureMessage == null) {
                    failureMessage = context.getString(R.string.generic_error);
                }
                statusText.setText(context.getString(R.string.activation_failed, failureMessage));
                statusText.setVisibility(0);
                break;
        }
    }

    public CodeDialogErrorTask(TextView textView, MainActivity mainActivity, Throwable th, EditText editText, EditText editText2, Button button, AlertDialog alertDialog, ProgressBar progressBar, int mode) {
        this.statusView = textView;
        this.activity = mainActivity;
        this.error = th;
        this.emailField = editText;
        this.codeField = editText2;
        this.submitButton = button;
        this.dialog = alertDialog;
        this.progressBar = progressBar;
        this.mode = mode;
    }

}
