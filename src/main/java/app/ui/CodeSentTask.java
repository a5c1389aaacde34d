/*
 * Runs on the UI thread after a verification code has been sent. It ends the dialog's busy state,
 * shows a neutral status line saying the code was sent, and moves focus to the code field so the
 * user can type the code straight away.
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

public final class CodeSentTask implements Runnable {
    public final TextView statusView;
    public final MainActivity activity;
    public final EditText codeField;
    public final EditText emailField;
    public final AlertDialog dialog;
    public final Button submitButton;
    public final ProgressBar progressBar;
    @Override
    public final void run() {
        MainActivity.setDialogBusy(
                emailField,codeField,submitButton,
                dialog,progressBar, false);

        // The muted colour, unlike the danger colour used by the error tasks, marks this line as
        // information rather than failure.
        int color = activity.getColor(R.color.ink_muted);
        statusView.setTextColor(color);
        statusView.setText(R.string.account_code_sent);
        statusView.setVisibility(View.VISIBLE);
        codeField.requestFocus();
    }

    public CodeSentTask(EditText codeField, EditText emailField, TextView statusView, MainActivity activity, Button submitButton, AlertDialog dialog, ProgressBar progressBar) {
        this.statusView = statusView;
        this.activity = activity;
        this.codeField = codeField;
        this.emailField = emailField;
        this.submitButton = submitButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }
}
