/*
 * Checks an email field against the platform email pattern. If it matches, it disables the submit
 * button, shows progress and runs AccountActionTask on the activity's executor with the normalized
 * email. An invalid email shows the message in the danger colour and leaves the button enabled, so
 * the user can correct it and try again.
 */
package app.ui;

import android.view.View;
import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Click handler that validates the email and hands it to a background AccountActionTask; the
 * code field is only passed along, never read here.
 */
public final class RegistrationCodeClickListener implements View.OnClickListener {
    public final android.widget.EditText emailInput;
    public final android.widget.TextView messageView;
    public final MainActivity activity;
    public final android.widget.Button submitButton;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.EditText codeInput;

    public RegistrationCodeClickListener(android.widget.EditText emailInput, android.widget.TextView messageView, MainActivity activity, android.widget.Button submitButton, android.widget.ProgressBar progressBar, android.widget.EditText codeInput) {
        this.emailInput = emailInput;
        this.messageView = messageView;
        this.activity = activity;
        this.submitButton = submitButton;
        this.progressBar = progressBar;
        this.codeInput = codeInput;
    }

    @Override
    public final void onClick(android.view.View v) {
        // Trimming and Locale.ROOT lower-casing make spacing, letter case and device locale
        // irrelevant to the check and to the value the task receives.
        String email = StringsKt.trim(emailInput.getText().toString()).toString().toLowerCase(java.util.Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(email, "toLowerCase(...)");
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            messageView.setTextColor(activity.getColor(R.color.danger));
            messageView.setText(R.string.account_email_invalid);
            messageView.setVisibility(android.view.View.VISIBLE);
            return;
        }
        // Nothing in this method undoes the disabled button or the visible progress bar; the task
        // receives both views.
        submitButton.setEnabled(false);
        progressBar.setVisibility(android.view.View.VISIBLE);
        messageView.setVisibility(android.view.View.GONE);
        activity.executor.execute(new AccountActionTask(activity, email, submitButton, progressBar, messageView, codeInput));
    }
}
