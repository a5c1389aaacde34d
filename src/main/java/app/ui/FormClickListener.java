/*
 * Validates a two-step account form and starts the matching background task on the activity's
 * executor. The constructor used fixes the variant. Variant 0 checks only the email and runs
 * PasswordResetTask. Variant 1 checks the email, an 8-character code, the password rules and the
 * confirmation, then runs CredentialsSubmitTask. Before either task starts,
 * MainActivity.setFormBusy is called with true on the inputs, submit button, dialog and progress
 * bar, and the task receives the same views; invalid input returns early with a message and leaves
 * the form enabled.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class FormClickListener implements android.view.View.OnClickListener {
    /**
     * Set only by the constructors: the one with messageView second gives 0, the one with the four
     * inputs first gives 1; onClick sends every value other than 0 down the credentials path.
     */
    public final int variant;
    public final android.widget.EditText emailInput;
    public final android.widget.EditText codeInput;
    public final android.widget.EditText passwordInput;
    public final android.widget.EditText passwordConfirmInput;
    public final android.widget.TextView messageView;
    public final MainActivity activity;
    public final android.widget.Button submitButton;
    public final android.app.AlertDialog dialog;
    public final android.widget.ProgressBar progressBar;

    public FormClickListener(android.widget.EditText emailInput, android.widget.EditText codeInput, android.widget.EditText passwordInput, android.widget.EditText passwordConfirmInput, android.widget.TextView messageView, MainActivity activity, android.widget.Button submitButton, android.app.AlertDialog dialog, android.widget.ProgressBar progressBar) {
        this.variant = 1;
        this.emailInput = emailInput;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.passwordConfirmInput = passwordConfirmInput;
        this.messageView = messageView;
        this.activity = activity;
        this.submitButton = submitButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    public FormClickListener(android.widget.EditText emailInput, android.widget.TextView messageView, MainActivity activity, android.widget.EditText codeInput, android.widget.EditText passwordInput, android.widget.EditText passwordConfirmInput, android.widget.Button submitButton, android.app.AlertDialog dialog, android.widget.ProgressBar progressBar) {
        this.variant = 0;
        this.emailInput = emailInput;
        this.messageView = messageView;
        this.activity = activity;
        this.codeInput = codeInput;
        this.passwordInput = passwordInput;
        this.passwordConfirmInput = passwordConfirmInput;
        this.submitButton = submitButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (this.variant) {
            case 0:
            {
                android.widget.EditText emailField = this.emailInput;
                // Trimming and Locale.ROOT lower-casing make the check and the request independent
                // of surrounding spaces, letter case and the device locale.
                String email = StringsKt.trim(emailField.getText().toString()).toString().toLowerCase(java.util.Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(email, "toLowerCase(...)");
                android.widget.TextView messageView = this.messageView;
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    messageView.setText(R.string.account_email_invalid);
                    messageView.setVisibility(android.view.View.VISIBLE);
                    return;
                }
                android.widget.Button button = this.submitButton;
                android.widget.EditText codeField = this.codeInput;
                android.widget.ProgressBar bar = this.progressBar;
                android.widget.EditText passwordField = this.passwordInput;
                android.widget.EditText passwordConfirmField = this.passwordConfirmInput;
                android.app.AlertDialog alertDialog = this.dialog;
                // setFormBusy covers every control before the task is queued, so the user cannot
                // edit or resubmit while the request runs.
                MainActivity.setFormBusy(emailField, codeField, passwordField, passwordConfirmField, button, alertDialog, bar, true);
                messageView.setVisibility(android.view.View.GONE);
                this.activity.executor.execute(new PasswordResetTask(this.activity, email, messageView, codeField, emailField, passwordField, passwordConfirmField, button, alertDialog, bar));
                return;
            }
            default:
            {
                android.widget.EditText emailField = this.emailInput;
                String email = StringsKt.trim(emailField.getText().toString()).toString().toLowerCase(java.util.Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(email, "toLowerCase(...)");
                android.widget.EditText codeField = this.codeInput;
                // The code is trimmed but not lower-cased; the password and confirmation are taken
                // exactly as typed.
                String code = StringsKt.trim(codeField.getText().toString()).toString();
                String password = this.passwordInput.getText().toString();
                String passwordConfirm = this.passwordConfirmInput.getText().toString();
                android.widget.TextView messageView = this.messageView;
                MainActivity mainActivity = this.activity;
                if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    messageView.setText(R.string.account_email_invalid);
                } else {
                    // Checks run in the order email, code length, password rules, confirmation,
                    // and only the first failure is shown; e.g. a valid email with a 7-character
                    // code shows the registration-input message without looking at the password.
                    if (code.length() == 8) {
                        // Password needs at least 10 characters with a letter and a digit
                        if (password.length() >= 10) {
                            // The outer loop stops at the first letter, then the inner loop scans
                            // the whole password for a digit; e.g. "abcdefghij" finds a letter but
                            // no digit, breaks out and falls through to the password-rules
                            // message, while "abcdefghi1" reaches the confirmation check.
                            for (int letterIndex = 0; letterIndex < password.length(); letterIndex++) {
                                if (Character.isLetter(password.charAt(letterIndex))) {
                                    for (int digitIndex = 0; digitIndex < password.length(); digitIndex++) {
                                        if (Character.isDigit(password.charAt(digitIndex))) {
                                            // The confirmation is compared exactly, so a trailing
                                            // space in either field counts as a mismatch.
                                            if (!password.equals(passwordConfirm)) {
                                                messageView.setText(R.string.passwords_do_not_match);
                                                messageView.setTextColor(mainActivity.getColor(R.color.danger));
                                                messageView.setVisibility(android.view.View.VISIBLE);
                                                return;
                                            }
                                            android.widget.Button button = this.submitButton;
                                            android.widget.ProgressBar bar = this.progressBar;
                                            MainActivity.setFormBusy(emailField, codeField, this.passwordInput, this.passwordConfirmInput, button, this.dialog, bar, true);
                                            messageView.setVisibility(android.view.View.GONE);
                                            // The task gets the normalized email and trimmed code
                                            // rather than the raw field text.
                                            this.activity.executor.execute(new CredentialsSubmitTask(this.activity, email, code, password, this.dialog, messageView, emailField,
                                                                    codeField, this.passwordInput, this.passwordConfirmInput, button, bar));
                                            return;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        // Reached when the password is shorter than 10 characters, has no letter,
                        // or has a letter but no digit.
                        messageView.setText(R.string.account_password_rules);
                    } else {
                        messageView.setText(R.string.account_registration_input_required);
                    }
                    messageView.setTextColor(mainActivity.getColor(R.color.danger));
                    messageView.setVisibility(android.view.View.VISIBLE);
                    return;
                }
                // Only the invalid-email branch reaches here; the other failures return above
                // after setting the same colour and visibility.
                messageView.setTextColor(mainActivity.getColor(R.color.danger));
                messageView.setVisibility(android.view.View.VISIBLE);
                return;

            }
        }
    }
}
