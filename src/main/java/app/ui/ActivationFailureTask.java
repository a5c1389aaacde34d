package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * UI-thread handler that re-enables every control of the multi-field account dialog after an
 * error, then shows its message.
 */
public final class ActivationFailureTask implements Runnable {
    public final MainActivity activity;
    public final TextView messageView;
    public final Button submitButton;
    public final Button closeButton;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final Throwable error;
    public final EditText codeInput;
    public final EditText emailInput;
    public final EditText newEmailInput;
    public final EditText passwordInput;
    public final EditText confirmInput;
    public final Button cancelButton;
    public final Button resendButton;

    /**
     * Arguments map positionally to fields; order matters because every EditText and Button shares
     * a type.
     */
    public ActivationFailureTask(ProgressBar progressBar, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, Button button, Button button2, Button button3, Button button4, AlertDialog alertDialog, TextView textView, MainActivity mainActivity, Throwable th) {
        this.progressBar = progressBar;
        this.emailInput = editText;
        this.passwordInput = editText2;
        this.codeInput = editText3;
        this.newEmailInput = editText4;
        this.confirmInput = editText5;
        this.submitButton = button;
        this.cancelButton = button2;
        this.resendButton = button3;
        this.closeButton = button4;
        this.dialog = alertDialog;
        this.messageView = textView;
        this.activity = mainActivity;
        this.error = th;
    }


    @Override // java.lang.Runnable
    public final void run() {
        DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
        this.progressBar.setVisibility(8);
        this.emailInput.setEnabled(true);
        this.passwordInput.setEnabled(true);
        this.codeInput.setEnabled(true);
        this.newEmailInput.setEnabled(true);
        this.confirmInput.setEnabled(true);
        this.submitButton.setEnabled(true);
        this.cancelButton.setEnabled(true);
        this.resendButton.setEnabled(true);
        this.closeButton.setEnabled(true);
        // -1 is the dialog's positive button; it is re-enabled along with the other controls.
        this.dialog.getButton(-1).setEnabled(true);
        String message = error.getMessage();
        // Exceptions without a message show the generic error text.
        if (message == null) {
            message = this.activity.getString(R.string.generic_error);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
        }
        this.messageView.setText(this.activity.getString(R.string.activation_failed, message));
        this.messageView.setVisibility(0);
    }
}
