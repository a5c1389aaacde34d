/*
 * Performs a sign-in or registration request off the UI thread and posts the outcome back to it.
 * The shared form-mode flag chooses between AuthRepository.register and login. Any throwable is
 * caught and wrapped as a Result.Failure, including one from a repository that was never
 * initialized. A session result goes to UiStateUpdate. An error goes to ActivationFailureTask
 * together with the inputs, buttons, progress bar and dialog that the submit handler disabled.
 */
package app.ui;

import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import app.api.AuthSession;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.MainActivity;

public final class AuthRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Mutable holder shared with the click handler that created this task; its value is read when
     * run executes, not when the task is built.
     */
    public final Ref.BooleanRef formMode;
    public final String login;
    public final String email;
    public final String emailCode;
    public final String password;
    public final String inviteCode;
    public final android.app.AlertDialog dialog;
    public final android.widget.ProgressBar progressBar;
    public final android.widget.EditText loginInput;
    public final android.widget.EditText passwordInput;
    public final android.widget.EditText emailInput;
    public final android.widget.EditText emailCodeInput;
    public final android.widget.EditText inviteInput;
    public final android.widget.Button sendCodeButton;
    public final android.widget.Button forgotButton;
    public final android.widget.Button signInTabButton;
    public final android.widget.Button registerTabButton;
    public final android.widget.TextView messageView;

    public AuthRunnable(MainActivity activity, Ref.BooleanRef formMode, String login, String email,
            String emailCode, String password, String inviteCode, android.app.AlertDialog dialog,
            android.widget.ProgressBar progressBar, android.widget.EditText loginInput,
            android.widget.EditText passwordInput, android.widget.EditText emailInput,
            android.widget.EditText emailCodeInput, android.widget.EditText inviteInput,
            android.widget.Button sendCodeButton, android.widget.Button forgotButton,
            android.widget.Button signInTabButton, android.widget.Button registerTabButton,
            android.widget.TextView messageView) {
        this.activity = activity;
        this.formMode = formMode;
        this.login = login;
        this.email = email;
        this.emailCode = emailCode;
        this.password = password;
        this.inviteCode = inviteCode;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.loginInput = loginInput;
        this.passwordInput = passwordInput;
        this.emailInput = emailInput;
        this.emailCodeInput = emailCodeInput;
        this.inviteInput = inviteInput;
        this.sendCodeButton = sendCodeButton;
        this.forgotButton = forgotButton;
        this.signInTabButton = signInTabButton;
        this.registerTabButton = registerTabButton;
        this.messageView = messageView;
    }

    @Override
    public final void run() {
        // Holds either the AuthSession returned by the repository or a Result.Failure, so one
        // variable carries both outcomes to the checks below.
        Object result;
        try {
            // formMode.element chooses register with all fields, otherwise login with only the
            // login and password.
            if (formMode.element) {
                AuthRepository repository = activity.repository;
                if (repository == null) {
                    // The Kotlin intrinsic throws UninitializedPropertyAccessException, so the
                    // following throw is never reached; the catch below turns that exception into
                    // a failure result.
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                result = repository.register(login, email, emailCode, password, inviteCode);
            } else {
                AuthRepository repository = activity.repository;
                if (repository == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("repository");
                    throw null;
                }
                result = repository.login(login, password);
            }
        } catch (Throwable thrown) {
            // Catching Throwable rather than Exception means errors also end in the failure path
            // instead of escaping run.
            result = new Result.Failure(thrown);
        }
        // Any result that is not a Failure is treated as an AuthSession; the UI thread receives it
        // with mode 2.
        if (!(result instanceof Result.Failure)) {
            AuthSession session = (AuthSession) result;
            activity.runOnUiThread(new UiStateUpdate(activity, session, dialog, 2));
        }
        // exceptionOrNull extracts the wrapped error; a null means success, already handled above.
        Throwable error = ResultUtils.exceptionOrNull(result);
        if (error == null) {
            return;
        }
        // Posted to the UI thread because it touches views; it receives the error plus every
        // control that was disabled before the request.
        activity.runOnUiThread(new ActivationFailureTask(
                progressBar,
                loginInput,
                passwordInput,
                emailInput,
                emailCodeInput,
                inviteInput,
                sendCodeButton,
                forgotButton,
                signInTabButton,
                registerTabButton,
                dialog,
                messageView,
                activity,
                error
        ));
    }
}
