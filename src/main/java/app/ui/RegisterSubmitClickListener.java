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
    public final android.widget.EditText emailInput;
    public final android.widget.EditText passwordInput;
    public final android.widget.EditText emailConfirmInput;
    public final android.widget.EditText inviteCodeInput;
    public final android.widget.EditText nameInput;
    public final Ref.BooleanRef formMode;
    public final android.widget.TextView messageView;
    public final android.widget.Button optionButtonA;
    public final android.widget.Button optionButtonB;
    public final android.widget.Button optionButtonC;
    public final android.widget.Button optionButtonD;
    public final android.widget.ProgressBar progressBar;
    public final android.app.AlertDialog dialog;
    public final MainActivity activity;

    public RegisterSubmitClickListener(
            android.widget.EditText emailInput,
            android.widget.EditText passwordInput,
            android.widget.EditText emailConfirmInput,
            android.widget.EditText inviteCodeInput,
            android.widget.EditText nameInput,
            Ref.BooleanRef formMode,
            android.widget.TextView messageView,
            android.widget.Button optionButtonA,
            android.widget.Button optionButtonB,
            android.widget.Button optionButtonC,
            android.widget.Button optionButtonD,
            android.widget.ProgressBar progressBar,
            android.app.AlertDialog dialog,
            MainActivity activity) {
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.emailConfirmInput = emailConfirmInput;
        this.inviteCodeInput = inviteCodeInput;
        this.nameInput = nameInput;
        this.formMode = formMode;
        this.messageView = messageView;
        this.optionButtonA = optionButtonA;
        this.optionButtonB = optionButtonB;
        this.optionButtonC = optionButtonC;
        this.optionButtonD = optionButtonD;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        java.time.format.DateTimeFormatter dateFormatter = MainActivity.DATE_FORMATTER;
        android.widget.EditText emailField = this.emailInput;
        // Email and confirmation email are trimmed and lower-cased with Locale.ROOT; the password
        // is taken as typed, so spaces count toward its length.
        String email = StringsKt.trim(emailField.getText().toString()).toString().toLowerCase(java.util.Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(email, "toLowerCase(...)");
        String password = passwordInput.getText().toString();
        String confirmEmail = StringsKt.trim(emailConfirmInput.getText().toString()).toString().toLowerCase(java.util.Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(confirmEmail, "toLowerCase(...)");
        String inviteCode = StringsKt.trim(inviteCodeInput.getText().toString()).toString();
        String name = StringsKt.trim(nameInput.getText().toString()).toString();
        // In registration mode the confirmation email must be non-empty and the invite code
        // exactly 8 characters after trimming, e.g. "ABCD1234" passes, "ABC123" does not.
        if (StringUtils.isBlank(email) || StringUtils.isBlank(password) ||
                (formMode.element && (StringUtils.isBlank(confirmEmail) || inviteCode.length() != 8))) {
            messageView.setText(formMode.element
                    ? R.string.account_registration_input_required
                    : R.string.account_input_required);
            messageView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        android.widget.TextView textView = messageView;
        // Only the confirmation email is format-checked here; the main email has only been checked
        // for being non-empty.
        if (formMode.element && !android.util.Patterns.EMAIL_ADDRESS.matcher(confirmEmail).matches()) {
            textView.setText(R.string.account_email_invalid);
            textView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        // Password needs at least 10 characters with a letter and a digit
        if (password.length() < 10) {
            messageView.setText(R.string.account_password_rules);
            messageView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        // The outer loop finds any letter; once one is found the inner loop scans from the start
        // for any digit, so "abcdefghij" fails and "abcdefghi1" passes.
        int letterIndex = 0;
        while (true) {
            if (letterIndex >= password.length()) {
                messageView.setText(R.string.account_password_rules);
                messageView.setVisibility(android.view.View.VISIBLE);
                return;
            }
            if (Character.isLetter(password.charAt(letterIndex))) {
                int digitIndex = 0;
                // The length check above guarantees at least 10 characters, so charAt(0) cannot go
                // out of range here.
                while (!Character.isDigit(password.charAt(digitIndex))) {
                    int nextIndex = digitIndex + 1;
                    if (nextIndex >= password.length()) {
                        messageView.setText(R.string.account_password_rules);
                        messageView.setVisibility(android.view.View.VISIBLE);
                        return;
                    }
                    digitIndex = nextIndex;
                }
                // The configuration check on the server address runs only after every input rule
                // passes, so input errors are reported first.
                if (StringUtils.isBlank(ru.mitatro.app.BuildConfig.apiBaseUrl())) {
                    messageView.setText(R.string.activation_not_configured);
                    messageView.setVisibility(android.view.View.VISIBLE);
                    return;
                }
                // Every input and option button is disabled while the request runs; AuthRunnable
                // receives them all so the failure path can restore them.
                emailField.setEnabled(false);
                this.passwordInput.setEnabled(false);
                this.emailConfirmInput.setEnabled(false);
                this.inviteCodeInput.setEnabled(false);
                this.nameInput.setEnabled(false);
                this.optionButtonA.setEnabled(false);
                this.optionButtonB.setEnabled(false);
                this.optionButtonC.setEnabled(false);
                this.optionButtonD.setEnabled(false);
                this.progressBar.setVisibility(android.view.View.VISIBLE);
                messageView.setVisibility(android.view.View.GONE);
                // Button -1 is DialogInterface.BUTTON_POSITIVE, the dialog's own confirm button,
                // which would otherwise allow a second submit.
                this.dialog.getButton(-1).setEnabled(false);
                this.activity.executor.execute(new AuthRunnable(
                        this.activity,
                        this.formMode,
                        email,
                        confirmEmail,
                        inviteCode,
                        password,
                        name,
                        this.dialog,
                        this.progressBar,
                        emailField,
                        this.passwordInput,
                        this.emailConfirmInput,
                        this.inviteCodeInput,
                        this.nameInput,
                        this.optionButtonA,
                        this.optionButtonB,
                        this.optionButtonC,
                        this.optionButtonD,
                        messageView));
                return;
            }
            letterIndex++;
        }
    }
}
