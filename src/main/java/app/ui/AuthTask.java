package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;

import app.api.AccountInfo;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Runnable with three modes: password change (0) and email change (1) run on the executor, and
 * mode 2 updates a dialog on the UI thread after a code was sent.
 */
public final class AuthTask implements Runnable {
    public final int mode;
    public final TextView statusView;
    public final MainActivity activity;
    /**
     * A String in modes 0 and 1; an EditText in mode 2, where password holds a Button.
     */
    public final Object email;
    public final Object password;
    public final AlertDialog dialog;
    public final EditText codeInput;
    public final EditText emailInput;
    public final TextView actionView;
    public final ProgressBar progressBar;

    /**
     * Mode 0: password change; str is the current password and str2 the new one.
     */
    public AuthTask(MainActivity mainActivity, String str, String str2, AlertDialog alertDialog, EditText editText, EditText editText2, EditText editText3, ProgressBar progressBar, TextView textView) {
        this.mode = 0;
        this.activity = mainActivity;
        this.email = str;
        this.password = str2;
        this.dialog = alertDialog;
        this.codeInput = editText;
        this.emailInput = editText2;
        this.actionView = editText3;
        this.progressBar = progressBar;
        this.statusView = textView;
    }

    /**
     * Mode 1: email change; str is the new address and str2 the 8-character code.
     */
    public AuthTask(MainActivity mainActivity, String str, String str2, AlertDialog alertDialog, TextView textView, EditText editText, EditText editText2, Button button, ProgressBar progressBar) {
        this.mode = 1;
        this.activity = mainActivity;
        this.email = str;
        this.password = str2;
        this.dialog = alertDialog;
        this.statusView = textView;
        this.codeInput = editText;
        this.emailInput = editText2;
        this.actionView = button;
        this.progressBar = progressBar;
    }

    public AuthTask(EditText editText, EditText editText2, EditText editText3, EditText editText4, TextView textView, MainActivity mainActivity, Button button, AlertDialog alertDialog, ProgressBar progressBar) {
        this.mode = 2;
        this.statusView = textView;
        this.activity = mainActivity;
        this.codeInput = editText;
        this.emailInput = editText2;
        this.actionView = editText3;
        this.email = editText4;
        this.password = button;
        this.dialog = alertDialog;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        Object outcome;
        Object outcome2;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                String str = (String) this.email;
                String str2 = (String) this.password;
                AlertDialog alertDialog = this.dialog;
                EditText editText = this.codeInput;
                EditText editText2 = this.emailInput;
                EditText editText3 = (EditText) this.actionView;
                ProgressBar progressBar = this.progressBar;
                TextView textView = this.statusView;
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                try {
                    AuthRepository authRepository = mainActivity.repository;
                    if (authRepository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // On success the repository returns the updated AccountInfo, which is cast
                    // when passed on; a Failure value is routed to the error path instead.
                    outcome2 = authRepository.changePassword(str, str2);
                } catch (Throwable th) {
                    outcome2 = new Result.Failure(th);
                }
                if (!(outcome2 instanceof Result.Failure)) {
                    mainActivity.runOnUiThread(new DialogApplyTask(mainActivity, (AccountInfo) outcome2, alertDialog, 0));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome2);
                if (error != null) {
                    // The failure is shown by ActivationTask mode 1, which re-enables the three
                    // password fields.
                    mainActivity.runOnUiThread(new ActivationTask(editText, editText2, editText3, progressBar, alertDialog, textView, mainActivity, error));
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                String str3 = (String) this.email;
                String str4 = (String) this.password;
                AlertDialog alertDialog2 = this.dialog;
                EditText editText4 = this.codeInput;
                EditText editText5 = this.emailInput;
                Button button = (Button) this.actionView;
                ProgressBar progressBar2 = this.progressBar;
                TextView textView2 = this.statusView;
                DateTimeFormatter dateTimeFormatter2 = MainActivity.DATE_FORMATTER;
                try {
                    AuthRepository authRepository2 = mainActivity2.repository;
                    if (authRepository2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    outcome = authRepository2.changeEmail(str3, str4);
                } catch (Throwable th2) {
                    outcome = new Result.Failure(th2);
                }
                if (!(outcome instanceof Result.Failure)) {
                    mainActivity2.runOnUiThread(new DialogApplyTask(mainActivity2, (AccountInfo) outcome, alertDialog2, 1));
                }
                Throwable error2 = ResultUtils.exceptionOrNull(outcome);
                if (error2 != null) {
                    mainActivity2.runOnUiThread(new CodeDialogErrorTask(textView2, mainActivity2, error2, editText4, editText5, button, alertDialog2, progressBar2, 1));
                    return;
                }
                return;
            default:
                EditText editText6 = this.emailInput;
                EditText editText7 = this.codeInput;
                EditText editText8 = (EditText) this.actionView;
                EditText editText9 = (EditText) this.email;
                Button button2 = (Button) this.password;
                AlertDialog alertDialog3 = this.dialog;
                ProgressBar progressBar3 = this.progressBar;
                TextView textView3 = this.statusView;
                // Passing false releases the busy state so the user can type the received code.
                MainActivity.setFormBusy(editText6, editText7, editText8, editText9, button2, alertDialog3, progressBar3, false);
                textView3.setTextColor(this.activity.getColor(R.color.ink_muted));
                textView3.setText(R.string.account_code_sent);
                textView3.setVisibility(0);
                // Focus moves to the code field so the user can type the code straight away.
                editText7.requestFocus();
                return;
        }
    }
}
