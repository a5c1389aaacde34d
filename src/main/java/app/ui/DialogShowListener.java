/*
 * Wires two FormClickListener instances to a dialog once it is on screen. The separate submit
 * button gets the variant that validates only the email and runs PasswordResetTask. The dialog's
 * positive button gets the variant that also checks the code and the new password. Both share the
 * same inputs, message view, progress bar and dialog, so either path's busy state locks the whole
 * form.
 */
package app.ui;

import ru.mitatro.app.MainActivity;

public final class DialogShowListener implements android.content.DialogInterface.OnShowListener {
    public final android.widget.Button submitButton;
    public final android.app.AlertDialog dialog;
    public final android.widget.EditText emailInput;
    public final android.widget.TextView messageView;
    public final MainActivity activity;
    public final android.widget.EditText codeInput;
    public final android.widget.EditText passwordInput;
    public final android.widget.EditText passwordConfirmInput;
    public final android.widget.ProgressBar progressBar;

    public DialogShowListener(
            android.widget.EditText emailInput,
            android.widget.EditText codeInput,
            android.widget.EditText passwordInput,
            android.widget.EditText passwordConfirmInput,
            android.widget.TextView messageView,
            MainActivity activity,
            android.widget.Button submitButton,
            android.app.AlertDialog dialog,
            android.widget.ProgressBar progressBar) {
        this.submitButton = submitButton;
        this.dialog = dialog;
        this.emailInput = emailInput;
        this.messageView = messageView;
        this.activity = activity;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.passwordConfirmInput = passwordConfirmInput;
        this.progressBar = progressBar;
    }

    @Override
    public final void onShow(android.content.DialogInterface dialogInterface) {
        this.submitButton.setOnClickListener(new FormClickListener(this.emailInput, this.messageView, this.activity, this.codeInput, this.passwordInput, this.passwordConfirmInput, this.submitButton, this.dialog, this.progressBar));
        // getButton returns null until the dialog is shown, which is why this wiring happens in
        // onShow; a listener set directly on the button replaces the dialog's default handler, so
        // a press no longer dismisses it.
        this.dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(new FormClickListener(this.emailInput, this.codeInput, this.passwordInput,
                this.passwordConfirmInput, this.messageView, this.activity, this.submitButton, this.dialog, this.progressBar));
    }
}
