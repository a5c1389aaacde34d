package app.ui;

import android.app.AlertDialog;
import kotlin.text.StringsKt;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Click handler shared by three account dialogs; mode selects the form, and secondaryInput is a
 * Button in modes 0 and 1 but an EditText in mode 2.
 */
public final class AccountFormClickListener implements View.OnClickListener {
    public final int mode;
    public final EditText emailInput;
    public final EditText passwordInput;
    public final TextView messageView;
    public final TextView secondaryInput;
    public final AlertDialog dialog;
    public final ProgressBar progressBar;
    public final MainActivity activity;

    /**
     * Mode 2: password change with current, new and confirmation fields.
     */
    public AccountFormClickListener(AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, ProgressBar progressBar, TextView textView, MainActivity mainActivity) {
        this.mode = 2;
        this.emailInput = editText;
        this.passwordInput = editText2;
        this.secondaryInput = editText3;
        this.messageView = textView;
        this.progressBar = progressBar;
        this.dialog = alertDialog;
        this.activity = mainActivity;
    }

    /**
     * Mode 1: email change, validating the new address and an 8-character code.
     */
    public AccountFormClickListener(EditText editText, EditText editText2, TextView textView, MainActivity mainActivity, Button button, AlertDialog alertDialog, ProgressBar progressBar) {
        this.mode = 1;
        this.emailInput = editText;
        this.passwordInput = editText2;
        this.messageView = textView;
        this.activity = mainActivity;
        this.secondaryInput = button;
        this.dialog = alertDialog;
        this.progressBar = progressBar;
    }

    /**
     * Mode 0: sends a verification code to the entered address.
     */
    public AccountFormClickListener(EditText editText, TextView textView, MainActivity mainActivity, EditText editText2, Button button, AlertDialog alertDialog, ProgressBar progressBar) {
        this.mode = 0;
        this.emailInput = editText;
        this.messageView = textView;
        this.activity = mainActivity;
        this.passwordInput = editText2;
        this.secondaryInput = button;
        this.dialog = alertDialog;
        this.progressBar = progressBar;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        TextView textView = this.secondaryInput;
        switch (this.mode) {
            case 0:
                TextView textView2 = this.messageView;
                MainActivity mainActivity = this.activity;
                EditText editText = this.emailInput;
                EditText editText2 = this.passwordInput;
                Button button = (Button) this.secondaryInput;
                AlertDialog alertDialog = this.dialog;
                ProgressBar progressBar = this.progressBar;
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                // The address is trimmed and lowercased with Locale.ROOT so the result does not
                // depend on the device locale before validation and sending.
                String lowerCase = StringsKt.trim(editText.getText().toString()).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                if (!Patterns.EMAIL_ADDRESS.matcher(lowerCase).matches()) {
                    textView2.setTextColor(mainActivity.getColor(R.color.danger));
                    textView2.setText(R.string.account_email_invalid);
                    textView2.setVisibility(0);
                    return;
                }
                EditText editText4 = this.passwordInput;
                EditText editText5 = this.emailInput;
                // Inputs are disabled before the background request starts so a second click
                // cannot queue a duplicate request.
                MainActivity.setDialogBusy(editText, editText2, button, alertDialog, progressBar, true);
                textView2.setVisibility(8);
                mainActivity.executor.execute(new ActivationTask(mainActivity, lowerCase, textView2, editText4, editText5, button, alertDialog, progressBar));
                return;
            case 1:
                TextView textView3 = this.messageView;
                MainActivity mainActivity2 = this.activity;
                EditText editText6 = this.emailInput;
                EditText editText7 = this.passwordInput;
                AlertDialog alertDialog2 = this.dialog;
                ProgressBar progressBar2 = this.progressBar;
                DateTimeFormatter dateTimeFormatter2 = MainActivity.DATE_FORMATTER;
                String lowerCase2 = StringsKt.trim(editText6.getText().toString()).toString().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase2, "toLowerCase(...)");
                String code = StringsKt.trim(editText7.getText().toString()).toString();
                if (!Patterns.EMAIL_ADDRESS.matcher(lowerCase2).matches()) {
                    textView3.setText(R.string.account_email_invalid);
                    textView3.setVisibility(0);
                    return;
                } else if (code.length() != 8) {
                    textView3.setText(R.string.email_change_input_required);
                    textView3.setVisibility(0);
                    return;
                } else {
                    MainActivity.setDialogBusy(editText6, editText7, (Button) textView, alertDialog2, progressBar2, true);
                    textView3.setVisibility(8);
                    mainActivity2.executor.execute(new AuthTask(mainActivity2, lowerCase2, code, alertDialog2, textView3, editText6, editText7, (Button) textView, progressBar2));
                    return;
                }
            default:
                TextView textView4 = this.messageView;
                MainActivity mainActivity3 = this.activity;
                EditText editText8 = this.emailInput;
                EditText editText9 = this.passwordInput;
                EditText editText10 = (EditText) this.secondaryInput;
                AlertDialog alertDialog3 = this.dialog;
                ProgressBar progressBar3 = this.progressBar;
                DateTimeFormatter dateTimeFormatter3 = MainActivity.DATE_FORMATTER;
                String currentPassword = editText8.getText().toString();
                String newPassword = editText9.getText().toString();
                String confirmPassword = editText10.getText().toString();
                // The new password needs at least 10 characters, at least one letter and at least
                // one digit; only then is it compared with the confirmation.
                if (newPassword.length() < 10) {
                    textView4.setText(R.string.account_password_rules);
                    textView4.setVisibility(0);
                    return;
                }
                // The nested loops return on the first letter found; the inner scan then looks for
                // any digit, and every path that misses either ends in the rules message.
                for (int i = 0; i < newPassword.length(); i++) {
                    if (Character.isLetter(newPassword.charAt(i))) {
                        for (int i2 = 0; i2 < newPassword.length(); i2++) {
                            if (Character.isDigit(newPassword.charAt(i2))) {
                                if (!newPassword.equals(confirmPassword)) {
                                    textView4.setText(R.string.passwords_do_not_match);
                                    textView4.setVisibility(0);
                                    return;
                                } else {
                                    editText8.setEnabled(false);
                                    editText9.setEnabled(false);
                                    editText10.setEnabled(false);
                                    progressBar3.setVisibility(0);
                                    textView4.setVisibility(8);
                                    // The positive button is disabled alongside the fields and
                                    // re-enabled by the failure path in ActivationTask mode 1.
                                    alertDialog3.getButton(-1).setEnabled(false);
                                    mainActivity3.executor.execute(new AuthTask(mainActivity3, currentPassword, newPassword, alertDialog3, editText8, editText9, editText10, progressBar3, textView4));
                                    return;
                                }
                            }
                        }
                        textView4.setText(R.string.account_password_rules);
                        textView4.setVisibility(0);
                        return;
                    }
                }
                textView4.setText(R.string.account_password_rules);
                textView4.setVisibility(0);
                return;
        }
    }
}
