package app.ui;

import ru.mitatro.app.MainActivity;

/**
 * On show, replaces the click listeners of the extra button and the dialog's positive button, so
 * the dialog is not dismissed automatically on confirm.
 */
public final class DialogShowListener implements android.content.DialogInterface.OnShowListener {
    public final android.widget.Button submitButton;
    public final android.app.AlertDialog dialog;
    public final android.widget.EditText emailInput;
    public final android.widget.TextView messageView;
    public final MainActivity activity;
    public final android.widget.EditText passwordInput;
    public final android.widget.EditText emailConfirmInput;
    public final android.widget.EditText inviteCodeInput;
    public final android.widget.ProgressBar progressBar;

    public DialogShowListener(
            android.widget.EditText emailInput,
            android.widget.EditText passwordInput,
            android.widget.EditText emailConfirmInput,
            android.widget.EditText inviteCodeInput,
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
        this.passwordInput = passwordInput;
        this.emailConfirmInput = emailConfirmInput;
        this.inviteCodeInput = inviteCodeInput;
        this.progressBar = progressBar;
    }

    @Override
    public final void onShow(android.content.DialogInterface dialogInterface) {
        java.time.format.DateTimeFormatter dateFormatter = MainActivity.DATE_FORMATTER;
        android.widget.EditText emailField = this.emailInput;
        android.widget.TextView textView = this.messageView;
        MainActivity mainActivity = this.activity;
        android.widget.EditText passwordField = this.passwordInput;
        android.widget.EditText emailConfirmField = this.emailConfirmInput;
        android.widget.EditText inviteCodeField = this.inviteCodeInput;
        android.widget.Button button = this.submitButton;
        android.app.AlertDialog dialog = this.dialog;
        android.widget.ProgressBar progressBar = this.progressBar;
        // This uses the constructor that sets variant 0, the email-only path that starts a
        // PasswordResetTask.
        button.setOnClickListener(new FormClickListener(emailField, textView, mainActivity, passwordField, emailConfirmField, inviteCodeField, button, dialog, progressBar));
        // Here the argument order matches the constructor that sets variant 1, the full form path
        // that starts a CredentialsSubmitTask.
        this.dialog.getButton(-1).setOnClickListener(new FormClickListener(this.emailInput, this.passwordInput, this.emailConfirmInput,
                this.inviteCodeInput, this.messageView, this.activity, this.submitButton, this.dialog, this.progressBar));
    }
}
