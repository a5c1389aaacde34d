package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;

import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import kotlin.Unit;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Mode 0 requests a code off the UI thread; mode 1 restores a three-field dialog on the UI thread
 * after an error.
 */
public final class ActivationTask implements Runnable {
    public final int mode;
    /**
     * A String address in mode 0, an EditText in mode 1.
     */
    public final Object codeInput;
    public final Object extra;
    public final EditText firstInput;
    public final EditText secondInput;
    public final ProgressBar progressBar;
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final TextView messageView;

    /**
     * Mode 1 is the UI-thread error handler used by AuthTask after a failed password change.
     */
    public ActivationTask(EditText firstInput, EditText secondInput, EditText codeInput, ProgressBar progressBar, AlertDialog dialog, TextView messageView, MainActivity activity, Throwable extra) {
        this.mode = 1;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.codeInput = codeInput;
        this.progressBar = progressBar;
        this.dialog = dialog;
        this.messageView = messageView;
        this.activity = activity;
        this.extra = extra;
    }

    public ActivationTask(MainActivity activity, String codeInput, TextView messageView, EditText firstInput, EditText secondInput, Button extra, AlertDialog dialog, ProgressBar progressBar) {
        this.mode = 0;
        this.activity = activity;
        this.codeInput = codeInput;
        this.messageView = messageView;
        this.firstInput = firstInput;
        this.secondInput = secondInput;
        this.extra = extra;
        this.dialog = dialog;
        this.progressBar = progressBar;
    }

    @Override
    public final void run() {
        Object outcome;
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                String str = (String) this.codeInput;
                TextView textView = this.messageView;
                EditText editText = this.firstInput;
                EditText editText2 = this.secondInput;
                Button button = (Button) this.extra;
                AlertDialog alertDialog = this.dialog;
                ProgressBar progressBar = this.progressBar;
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                try {
                    AuthRepository authRepository = mainActivity.repository;
                    if (authRepository == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("repository");
                        throw null;
                    }
                    // Runs on the executor; the result is delivered to the UI only through
                    // runOnUiThread.
                    authRepository.requestRegistrationCode(str);
                    outcome = Unit.INSTANCE;
                } catch (Throwable th) {
                    outcome = new Result.Failure(th);
                }
                if (!(outcome instanceof Result.Failure)) {
                    mainActivity.runOnUiThread(new CodeSentTask(editText, editText2, textView, mainActivity, button, alertDialog, progressBar));
                }
                Throwable error = ResultUtils.exceptionOrNull(outcome);
                if (error != null) {
                    mainActivity.runOnUiThread(new CodeDialogErrorTask(textView, mainActivity, error, editText2, editText, button, alertDialog, progressBar, 0));
                    return;
                }
                return;
            default:
                EditText editText4 = this.firstInput;
                EditText editText5 = this.secondInput;
                EditText editText6 = (EditText) this.codeInput;
                ProgressBar progressBar2 = this.progressBar;
                AlertDialog alertDialog2 = this.dialog;
                TextView textView2 = this.messageView;
                MainActivity mainActivity2 = this.activity;
                Throwable th2 = (Throwable) this.extra;
                DateTimeFormatter dateTimeFormatter2 = MainActivity.DATE_FORMATTER;
                editText4.setEnabled(true);
                editText5.setEnabled(true);
                editText6.setEnabled(true);
                progressBar2.setVisibility(8);
                // -1 is the dialog's positive button.
                alertDialog2.getButton(-1).setEnabled(true);
                String message = th2.getMessage();
                if (message == null) {
                    message = mainActivity2.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                textView2.setText(mainActivity2.getString(R.string.activation_failed, message));
                textView2.setVisibility(0);
                return;
        }
    }
}
