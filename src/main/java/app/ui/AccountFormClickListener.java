/*
 * Validates one of three account dialog forms when its button is clicked; if the input passes, it
 * marks the dialog busy and hands the work to the activity's executor. Modes 0 and 1 trim and
 * lower-case the email and check it against Android's email pattern. Mode 0 then starts an
 * ActivationTask to send a code; mode 1 also needs an 8-character code and starts an AuthTask in
 * email-change mode. Mode 2 checks the new password rules and the confirmation before starting an
 * AuthTask in password-change mode. A validation failure only sets and shows messageView, then
 * returns.
 */
package app.ui;

import android.app.AlertDialog;
import kotlin.text.StringsKt;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Click handler shared by three account dialogs; mode selects the form, and secondaryInput is a
 * Button in modes 0 and 1 but an EditText in mode 2. In modes 0 and 1 passwordInput holds the code
 * field; in mode 2 emailInput holds the current password and passwordInput the new one.
 */
public final class AccountFormClickListener implements View.OnClickListener {
    /**
     * Fixed by the constructor used; onClick treats any value other than 0 and 1 as mode 2.
     */
    public final int mode;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final TextView messageView;
    public final TextView secondaryInput;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final MainActivity activity;

    /**
     * Mode 2: the three EditTexts map onto emailInput, passwordInput and secondaryInput, in that
     * order.
     */
    public AccountFormClickListener(AlertDialog dialog, EditText currentPasswordInput, EditText newPasswordInput, EditText confirmPasswordInput, ProgressBar progressBar, TextView messageView, MainActivity activity) {
        this.mode = 2;
        this.emailInput = currentPasswordInput;
        this.passwordInput = newPasswordInput;
        this.secondaryInput = confirmPasswordInput;
        this.messageView = messageView;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.activity = activity;
    }

    /**
     * Mode 1: the parameter order differs from the mode 0 constructor, but the fields get the same
     * roles.
     */
    public AccountFormClickListener(EditText emailInput, EditText codeInput, TextView messageView, MainActivity activity, Button sendCodeButton, AlertDialog dialog, ProgressBar progressBar) {
        this.mode = 1;
        this.emailInput = emailInput;
        this.passwordInput = codeInput;
        this.messageView = messageView;
        this.activity = activity;
        this.secondaryInput = sendCodeButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    public AccountFormClickListener(EditText emailInput, TextView messageView, MainActivity activity, EditText codeInput, Button sendCodeButton, AlertDialog dialog, ProgressBar progressBar) {
        this.mode = 0;
        this.emailInput = emailInput;
        this.messageView = messageView;
        this.activity = activity;
        this.passwordInput = codeInput;
        this.secondaryInput = sendCodeButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    /**
     * Only validation runs here; each request is queued on activity.executor, and its results come
     * back through runOnUiThread in the tasks.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                EditText codeInput = this.passwordInput;
                Button sendCodeButton = (Button) this.secondaryInput;
                String email = StringsKt.trim(emailInput.getText().toString()).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(email, "toLowerCase(...)");
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    messageView.setTextColor(activity.getColor(R.color.danger));
                    messageView.setText(R.string.account_email_invalid);
                    messageView.setVisibility(View.VISIBLE);
                    return;
                }
                // The last argument true marks the dialog busy before the task is queued;
                // ActivationTask's follow-ups receive the same views.
                MainActivity.setDialogBusy(emailInput, codeInput, sendCodeButton, dialog, progressBar, true);
                messageView.setVisibility(View.GONE);
                activity.executor.execute(new ActivationTask(activity, email, messageView, codeInput, emailInput, sendCodeButton, dialog, progressBar));
                return;
            }
            case 1: {
                EditText codeInput = this.passwordInput;
                String email = StringsKt.trim(emailInput.getText().toString()).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(email, "toLowerCase(...)");
                // The code is trimmed, but its case is kept.
                String code = StringsKt.trim(codeInput.getText().toString()).toString();
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    messageView.setText(R.string.account_email_invalid);
                    messageView.setVisibility(View.VISIBLE);
                    return;
                } else if (code.length() != 8) {
                    messageView.setText(R.string.email_change_input_required);
                    messageView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    MainActivity.setDialogBusy(emailInput, codeInput, (Button) secondaryInput, dialog, progressBar, true);
                    messageView.setVisibility(View.GONE);
                    activity.executor.execute(new AuthTask(activity, email, code, dialog, messageView, emailInput, codeInput, (Button) secondaryInput, progressBar));
                    return;
                }
            }
            default: {
                EditText currentPasswordInput = this.emailInput;
                EditText newPasswordInput = this.passwordInput;
                EditText confirmPasswordInput = (EditText) this.secondaryInput;
                String currentPassword = currentPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                String confirmPassword = confirmPasswordInput.getText().toString();
                // Passwords are not trimmed; length is checked first, so a 9-character entry fails
                // here whatever it contains.
                if (newPassword.length() < 10) {
                    messageView.setText(R.string.account_password_rules);
                    messageView.setVisibility(View.VISIBLE);
                    return;
                }
                // The nested scans require at least one letter and at least one digit anywhere in
                // the password; "passwordab" falls through to the rules message for lacking a
                // digit, while "password12" goes on to the confirmation check.
                for (int letterIndex = 0; letterIndex < newPassword.length(); letterIndex++) {
                    if (Character.isLetter(newPassword.charAt(letterIndex))) {
                        for (int digitIndex = 0; digitIndex < newPassword.length(); digitIndex++) {
                            if (Character.isDigit(newPassword.charAt(digitIndex))) {
                                // The confirmation is compared only after the rules pass, so a
                                // password that breaks the rules reports the rules message even
                                // when the two entries differ.
                                if (!newPassword.equals(confirmPassword)) {
                                    messageView.setText(R.string.passwords_do_not_match);
                                    messageView.setVisibility(View.VISIBLE);
                                    return;
                                } else {
                                    // Disables all three fields and the positive button and shows
                                    // the spinner; on failure, ActivationTask's mode 1 branch
                                    // re-enables the same set.
                                    currentPasswordInput.setEnabled(false);
                                    newPasswordInput.setEnabled(false);
                                    confirmPasswordInput.setEnabled(false);
                                    progressBar.setVisibility(View.VISIBLE);
                                    messageView.setVisibility(View.GONE);
                                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                    activity.executor.execute(new AuthTask(activity, currentPassword, newPassword, dialog, currentPasswordInput, newPasswordInput, confirmPasswordInput, progressBar, messageView));
                                    return;
                                }
                            }
                        }
                        // Reached when the password has a letter but no digit.
                        messageView.setText(R.string.account_password_rules);
                        messageView.setVisibility(View.VISIBLE);
                        return;
                    }
                }
                // Reached for passwords of ten or more characters with no letter, for example
                // "1234567890".
                messageView.setText(R.string.account_password_rules);
                messageView.setVisibility(View.VISIBLE);
                return;
            }
        }
    }
}
