/*
 * Returns a dialog with login, password, email, code and invite fields to its usable state after a
 * failed request, and shows the error. Every field and button is re-enabled and the spinner is
 * hidden. The error message is formatted into activation_failed, with generic_error used when the
 * throwable has no message.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class ActivationFailureTask implements Runnable {
    public final MainActivity activity;
    public final TextView messageView;
    public final Button sendCodeButton;
    public final Button registerTabButton;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final Throwable error;
    public final EditText emailInput;
    public final EditText loginInput;
    public final EditText emailCodeInput;
    public final EditText passwordInput;
    public final EditText inviteInput;
    public final Button forgotButton;
    public final Button signInTabButton;

    /**
     * All views must be non-null, because run() calls setEnabled on each without checks.
     */
    public ActivationFailureTask(ProgressBar progressBar, EditText loginInput, EditText passwordInput, EditText emailInput, EditText emailCodeInput, EditText inviteInput, Button sendCodeButton, Button forgotButton, Button signInTabButton, Button registerTabButton, AlertDialog dialog, TextView messageView, MainActivity activity, Throwable error) {
        this.progressBar = progressBar;
        this.loginInput = loginInput;
        this.passwordInput = passwordInput;
        this.emailInput = emailInput;
        this.emailCodeInput = emailCodeInput;
        this.inviteInput = inviteInput;
        this.sendCodeButton = sendCodeButton;
        this.forgotButton = forgotButton;
        this.signInTabButton = signInTabButton;
        this.registerTabButton = registerTabButton;
        this.dialog = dialog;
        this.messageView = messageView;
        this.activity = activity;
        this.error = error;
    }


    @Override // java.lang.Runnable
    public final void run() {
        // Undoes the busy state one control at a time; a control added to the dialog must be added
        // here as well, or it stays disabled after an error.
        this.progressBar.setVisibility(View.GONE);
        this.loginInput.setEnabled(true);
        this.passwordInput.setEnabled(true);
        this.emailInput.setEnabled(true);
        this.emailCodeInput.setEnabled(true);
        this.inviteInput.setEnabled(true);
        this.sendCodeButton.setEnabled(true);
        this.forgotButton.setEnabled(true);
        this.signInTabButton.setEnabled(true);
        this.registerTabButton.setEnabled(true);
        // The positive button is re-enabled along with the other controls.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        // For example, an exception with no message yields activation_failed filled with the
        // generic_error text.
        String message = error.getMessage();
        if (message == null) {
            message = this.activity.getString(R.string.generic_error);
            Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
        }
        this.messageView.setText(this.activity.getString(R.string.activation_failed, message));
        this.messageView.setVisibility(View.VISIBLE);
    }
}
