package app.ui;

import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import app.api.AuthSession;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.MainActivity;

/**
 * Background task that registers or signs in, then posts success or failure back to the UI thread.
 */
public final class AuthRunnable implements Runnable {
    public final MainActivity activity;
    public final Ref.BooleanRef formMode;
    public final String email;
    public final String emailConfirmation;
    public final String inviteCode;
    public final String password;
    public final String name;
    public final android.app.AlertDialog dialog;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.EditText emailInput;
    public final android.widget.EditText passwordInput;
    public final android.widget.EditText emailConfirmInput;
    public final android.widget.EditText inviteCodeInput;
    public final android.widget.EditText nameInput;
    public final android.widget.Button optionButtonA;
    public final android.widget.Button optionButtonB;
    public final android.widget.Button optionButtonC;
    public final android.widget.Button optionButtonD;
    public final android.widget.TextView messageView;

    public AuthRunnable(MainActivity activity, Ref.BooleanRef formMode, String email, String emailConfirmation,
            String inviteCode, String password, String name, android.app.AlertDialog dialog,
            android.widget.ProgressBar progressBar, android.widget.EditText emailInput,
            android.widget.EditText passwordInput, android.widget.EditText emailConfirmInput,
            android.widget.EditText inviteCodeInput, android.widget.EditText nameInput,
            android.widget.Button optionButtonA, android.widget.Button optionButtonB,
            android.widget.Button optionButtonC, android.widget.Button optionButtonD,
            android.widget.TextView messageView) {
        this.activity = activity;
        this.formMode = formMode;
        this.email = email;
        this.emailConfirmation = emailConfirmation;
        this.inviteCode = inviteCode;
        this.password = password;
        this.name = name;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.emailInput = emailInput;
        this.passwordInput = passwordInput;
        this.emailConfirmInput = emailConfirmInput;
        this.inviteCodeInput = inviteCodeInput;
        this.nameInput = nameInput;
        this.optionButtonA = optionButtonA;
        this.optionButtonB = optionButtonB;
        this.optionButtonC = optionButtonC;
        this.optionButtonD = optionButtonD;
        this.messageView = messageView;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        Ref.BooleanRef registrationFlag = formMode;
        String confirmEmail = emailConfirmation;
        String nameText = name;
        java.time.format.DateTimeFormatter dateFormatter = MainActivity.DATE_FORMATTER;
        Object result;
        try {
            // formMode.element chooses register with all fields, otherwise login with only email and
            // password.
            if (registrationFlag.element) {
                AuthRepository repository = mainActivity.repository;
                // A null repository raises an error that the catch below turns into a failure
                // result, so the UI is restored instead of the worker dying.
                if (repository == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                result = repository.register(email, confirmEmail, inviteCode, password, nameText);
            } else {
                AuthRepository repository = mainActivity.repository;
                if (repository == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                result = repository.login(email, password);
            }
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        // Any result that is not a Failure is treated as an AuthSession; the UI thread receives it
        // with mode 2.
        if (!(result instanceof Result.Failure)) {
            MainActivity mainActivity2 = activity;
            android.app.AlertDialog dialog = this.dialog;
            AuthSession session = (AuthSession) result;
            mainActivity2.runOnUiThread(new UiStateUpdate(mainActivity2, session, dialog, 2));
        }
        // exceptionOrNull extracts the wrapped error; a null means success, already handled above.
        Throwable error = ResultUtils.exceptionOrNull(result);
        if (error == null) {
            return;
        }
        // The failure task gets every disabled control so it can re-enable them and show the
        // error.
        activity.runOnUiThread(new ActivationFailureTask(
                progressBar,
                emailInput,
                passwordInput,
                emailConfirmInput,
                inviteCodeInput,
                nameInput,
                optionButtonA,
                optionButtonB,
                optionButtonC,
                optionButtonD,
                dialog,
                messageView,
                activity,
                error
        ));
    }
}
