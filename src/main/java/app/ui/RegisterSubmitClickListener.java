/*
 * Validates the sign-in or registration form on the UI thread and, when every check passes, locks
 * the form and runs AuthRunnable on the activity's executor. Checks stop at the first failure and
 * run in this order: required fields, email format in registration mode, password length, a
 * letter, a digit, and whether the build has an API base URL. Each failure sets one message and
 * shows the message view without disabling anything. The form-mode holder is passed by reference
 * to AuthRunnable, which reads it again to pick register or login.
 */
package app.ui;

import android.view.View;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import text.StringUtils;

/**
 * Click handler for the sign-in / registration dialog; formMode.element selects registration, which
 * needs more fields than sign-in.
 */
public final class RegisterSubmitClickListener implements View.OnClickListener {
    public final android.widget.EditText loginInput;
    public final android.widget.EditText passwordInput;
    public final android.widget.EditText emailInput;
    public final android.widget.EditText codeInput;
    public final android.widget.EditText inviteInput;
    /**
     * Shared mutable holder: true means registration and false means sign-in; it is read on each
     * click, so its current value decides which checks apply.
     */
    public final Ref.BooleanRef formMode;
    public final android.widget.TextView messageView;
    public final android.widget.Button sendCodeButton;
    public final android.widget.Button forgotButton;
    public final android.widget.Button signInTab;
    public final android.widget.Button registerTab;
    public final android.widget.ProgressBar progressBar;
    public final android.app.AlertDialog dialog;
    public final MainActivity activity;

    public RegisterSubmitClickListener(
            android.widget.EditText loginInput,
            android.widget.EditText passwordInput,
            android.widget.EditText emailInput,
            android.widget.EditText codeInput,
            android.widget.EditText inviteInput,
            Ref.BooleanRef formMode,
            android.widget.TextView messageView,
            android.widget.Button sendCodeButton,
            android.widget.Button forgotButton,
            android.widget.Button signInTab,
            android.widget.Button registerTab,
            android.widget.ProgressBar progressBar,
            android.app.AlertDialog dialog,
            MainActivity activity) {
        this.loginInput = loginInput;
        this.passwordInput = passwordInput;
        this.emailInput = emailInput;
        this.codeInput = codeInput;
        this.inviteInput = inviteInput;
        this.formMode = formMode;
        this.messageView = messageView;
        this.sendCodeButton = sendCodeButton;
        this.forgotButton = forgotButton;
        this.signInTab = signInTab;
        this.registerTab = registerTab;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        android.widget.EditText loginField = this.loginInput;
        // Login and email are trimmed and lower-cased with Locale.ROOT; the password is taken as
        // typed, so spaces count toward its length.
        String login = StringsKt.trim(loginField.getText().toString()).toString().toLowerCase(java.util.Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(login, "toLowerCase(...)");
        String password = passwordInput.getText().toString();
        // The email and code are read even in sign-in mode, where they skip validation but are
        // still handed to AuthRunnable.
        String email = StringsKt.trim(emailInput.getText().toString()).toString().toLowerCase(java.util.Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(email, "toLowerCase(...)");
        String code = StringsKt.trim(codeInput.getText().toString()).toString();
        // The invite code is trimmed but never validated; it may be empty and is passed on as is.
        String inviteCode = StringsKt.trim(inviteInput.getText().toString()).toString();
        // In registration mode the email must be non-empty and the emailed code exactly 8
        // characters after trimming, e.g. "ABCD1234" passes, "ABC123" does not.
        if (StringUtils.isBlank(login) || StringUtils.isBlank(password) ||
                (formMode.element && (StringUtils.isBlank(email) || code.length() != 8))) {
            // The message depends on the mode, not on which field failed; e.g. a blank login in
            // registration mode shows the registration message.
            messageView.setText(formMode.element
                    ? R.string.account_registration_input_required
                    : R.string.account_input_required);
            messageView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        // Only the email is format-checked here; the login has only been checked for being
        // non-empty.
        if (formMode.element && !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            messageView.setText(R.string.account_email_invalid);
            messageView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        // Password needs at least 10 characters with a letter and a digit
        if (password.length() < 10) {
            messageView.setText(R.string.account_password_rules);
            messageView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        // Finds the first letter, then scans from the start for a digit, so the digit may sit
        // anywhere and "1abcdefghi" passes; if no letter exists the outer loop runs off the end
        // and shows the rules message.
        int letterIndex = 0;
        while (true) {
            if (letterIndex >= password.length()) {
                messageView.setText(R.string.account_password_rules);
                messageView.setVisibility(android.view.View.VISIBLE);
                return;
            }
            if (Character.isLetter(password.charAt(letterIndex))) {
                int digitIndex = 0;
                // Starting at index 0 is in range because the length check above guaranteed at
                // least 10 characters.
                while (!Character.isDigit(password.charAt(digitIndex))) {
                    int nextIndex = digitIndex + 1;
                    if (nextIndex >= password.length()) {
                        messageView.setText(R.string.account_password_rules);
                        messageView.setVisibility(android.view.View.VISIBLE);
                        return;
                    }
                    digitIndex = nextIndex;
                }
                // The configuration check runs only after the input checks, so a build without an
                // API base URL still reports input errors first.
                if (StringUtils.isBlank(ru.mitatro.app.BuildConfig.apiBaseUrl())) {
                    messageView.setText(R.string.activation_not_configured);
                    messageView.setVisibility(android.view.View.VISIBLE);
                    return;
                }
                // Every input and button is disabled while the request runs; AuthRunnable
                // receives them all so the failure path can restore them.
                loginField.setEnabled(false);
                this.passwordInput.setEnabled(false);
                this.emailInput.setEnabled(false);
                this.codeInput.setEnabled(false);
                this.inviteInput.setEnabled(false);
                this.sendCodeButton.setEnabled(false);
                this.forgotButton.setEnabled(false);
                this.signInTab.setEnabled(false);
                this.registerTab.setEnabled(false);
                this.progressBar.setVisibility(android.view.View.VISIBLE);
                messageView.setVisibility(android.view.View.GONE);
                // The dialog's own confirm button is disabled too, as it would otherwise allow a
                // second submit.
                this.dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // The task gets the normalized strings read at the start, not values re-read from
                // the fields, so it sees exactly what was validated.
                this.activity.executor.execute(new AuthRunnable(
                        this.activity,
                        this.formMode,
                        login,
                        email,
                        code,
                        password,
                        inviteCode,
                        this.dialog,
                        this.progressBar,
                        loginField,
                        this.passwordInput,
                        this.emailInput,
                        this.codeInput,
                        this.inviteInput,
                        this.sendCodeButton,
                        this.forgotButton,
                        this.signInTab,
                        this.registerTab,
                        messageView));
                return;
            }
            // Non-letter characters are skipped until a letter is found or the password ends.
            letterIndex++;
        }
    }
}
