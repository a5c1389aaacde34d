/*
 * Carries out three account-dialog steps, chosen by a mode fixed in the constructor.
 * AccountFormClickListener queues modes 0 and 1 on the activity executor. Those modes ask the
 * activity's AuthRepository to change the password or the email and turn any throwable into a
 * Result.Failure. On success they post DialogApplyTask with the returned AccountInfo; on failure
 * they post an error task. Mode 2 only updates views: it ends the busy state, reports that a code
 * was sent and moves focus to the code field.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.AccountInfo;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class AuthTask implements Runnable {
    /**
     * Set to 0, 1 or 2 by the constructor; run() treats any value other than 0 and 1 as mode 2.
     */
    public final int mode;
    public final TextView statusView;
    public final MainActivity activity;
    /**
     * Strings in modes 0 and 1: the current and new password (mode 0), or the new address and the
     * code (mode 1). In mode 2 firstValue holds the confirmation EditText and secondValue a Button.
     */
    public final Object firstValue;
    public final Object secondValue;
    public final AlertDialog dialog;
    /**
     * The current, new and confirmation password fields (mode 0); the address field, the code field
     * and the send button (mode 1); the code, address and new password fields (mode 2).
     */
    public final EditText firstInput;
    public final EditText secondInput;
    /**
     * Typed as TextView so it can hold the confirm-password EditText in mode 0, the send Button in
     * mode 1 or the new password EditText in mode 2.
     */
    public final TextView thirdView;
    public final ProgressBar progressBar;

    /**
     * Mode 0: password change from currentPassword to newPassword.
     */
    public AuthTask(MainActivity activity, String currentPassword, String newPassword, AlertDialog dialog, EditText currentPasswordInput, EditText newPasswordInput, EditText confirmPasswordInput, ProgressBar progressBar, TextView statusView) {
        this.mode = 0;
        this.activity = activity;
        this.firstValue = currentPassword;
        this.secondValue = newPassword;
        this.dialog = dialog;
        this.firstInput = currentPasswordInput;
        this.secondInput = newPasswordInput;
        this.thirdView = confirmPasswordInput;
        this.progressBar = progressBar;
        this.statusView = statusView;
    }

    /**
     * Mode 1: email change; email is the new address and code the 8-character code.
     */
    public AuthTask(MainActivity activity, String email, String code, AlertDialog dialog, TextView statusView, EditText emailInput, EditText codeInput, Button sendCodeButton, ProgressBar progressBar) {
        this.mode = 1;
        this.activity = activity;
        this.firstValue = email;
        this.secondValue = code;
        this.dialog = dialog;
        this.statusView = statusView;
        this.firstInput = emailInput;
        this.secondInput = codeInput;
        this.thirdView = sendCodeButton;
        this.progressBar = progressBar;
    }

    /**
     * Mode 2 ends the busy state of a form with code, email and two password fields, then reports
     * a sent code; here firstInput is the code field and secondInput the email field.
     */
    public AuthTask(EditText codeInput, EditText emailInput, EditText newPasswordInput, EditText confirmPasswordInput, TextView statusView, MainActivity activity, Button requestCodeButton, AlertDialog dialog, ProgressBar progressBar) {
        this.mode = 2;
        this.statusView = statusView;
        this.activity = activity;
        this.firstInput = codeInput;
        this.secondInput = emailInput;
        this.thirdView = newPasswordInput;
        this.firstValue = confirmPasswordInput;
        this.secondValue = requestCodeButton;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        Object outcome;
        switch (this.mode) {
            case 0: {
                String currentPassword = (String) this.firstValue;
                String newPassword = (String) this.secondValue;
                EditText currentPasswordInput = this.firstInput;
                EditText newPasswordInput = this.secondInput;
                EditText confirmPasswordInput = (EditText) this.thirdView;
                try {
                    AuthRepository repository = activity.repository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // changePassword returns either a Result.Failure or the AccountInfo itself,
                    // which is why the success path casts outcome directly; a thrown exception is
                    // wrapped in the same Failure shape.
                    outcome = repository.changePassword(currentPassword, newPassword);
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    // DialogApplyTask mode 0 receives the updated account and the dialog.
                    activity.runOnUiThread(new DialogApplyTask(activity, (AccountInfo) outcome, dialog, 0));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    // On failure, ActivationTask's mode 1 constructor receives all three password
                    // fields so they can be re-enabled.
                    activity.runOnUiThread(new ActivationTask(currentPasswordInput, newPasswordInput, confirmPasswordInput, progressBar, dialog, statusView, activity, error));
                    return;
                }
                return;
            }
            case 1: {
                String email = (String) this.firstValue;
                String code = (String) this.secondValue;
                EditText emailInput = this.firstInput;
                EditText codeInput = this.secondInput;
                Button sendCodeButton = (Button) this.thirdView;
                try {
                    AuthRepository repository = activity.repository;
                    if (repository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // Same result shape as the password change: AccountInfo on success, a
                    // Result.Failure otherwise.
                    outcome = repository.changeEmail(email, code);
                } catch (Throwable thrown) {
                    outcome = new Result.Failure(thrown);
                }
                if (!(outcome instanceof Result.Failure)) {
                    activity.runOnUiThread(new DialogApplyTask(activity, (AccountInfo) outcome, dialog, 1));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    // CodeDialogErrorTask gets 1 here and 0 from ActivationTask, with the same
                    // order of views.
                    activity.runOnUiThread(new CodeDialogErrorTask(statusView, activity, error, emailInput, codeInput, sendCodeButton, dialog, progressBar, 1));
                    return;
                }
                return;
            }
            default: {
                EditText emailInput = this.secondInput;
                EditText codeInput = this.firstInput;
                EditText newPasswordInput = (EditText) this.thirdView;
                EditText confirmPasswordInput = (EditText) this.firstValue;
                Button requestCodeButton = (Button) this.secondValue;
                // Passes the fields in email, code order even though they are stored the other way
                // round; the final false ends the busy state.
                MainActivity.setFormBusy(emailInput, codeInput, newPasswordInput, confirmPasswordInput, requestCodeButton, dialog, progressBar, false);
                // The muted colour sets this notice apart from the danger-coloured error text used
                // elsewhere.
                statusView.setTextColor(this.activity.getColor(R.color.ink_muted));
                statusView.setText(R.string.account_code_sent);
                statusView.setVisibility(View.VISIBLE);
                // Focus moves to the code field, which is the next one to fill in.
                codeInput.requestFocus();
                return;
            }
        }
    }
}
