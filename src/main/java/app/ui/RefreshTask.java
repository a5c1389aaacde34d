/*
 * Reloads account data and posts the outcome back to the subscription screen on its UI thread. run
 * calls refreshAccount on the activity's repository and turns any Throwable, including an unset
 * repository, into a failure. Success posts a SubscriptionRunnable with the account, and failure
 * posts one with the error. Both carry the notify flag.
 */
package app.ui;

import app.api.AccountInfo;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.SubscriptionActivity;

public final class RefreshTask implements Runnable {
    public final SubscriptionActivity activity;
    public final boolean notify;

    public RefreshTask(SubscriptionActivity activity, boolean notify) {
        this.activity = activity;
        this.notify = notify;
    }

    @Override
    public final void run() {
        Object result;
        SubscriptionActivity activity = this.activity;
        try {
            AuthRepository authRepository = activity.repository;
            if (authRepository != null) {
                result = authRepository.refreshAccount();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("repository");
                throw null;
            }
        } catch (Throwable thrown) {
            result = new Result.Failure(thrown);
        }
        boolean notify = this.notify;
        // Exactly one of the two posts happens, because the result is either a Failure or an
        // AccountInfo.
        if (!(result instanceof Result.Failure)) {
            AccountInfo account = (AccountInfo) result;
            activity.runOnUiThread(new SubscriptionRunnable(activity, account, notify));
        }
        Throwable error = ResultUtils.exceptionOrNull(result);
        if (error != null) {
            activity.runOnUiThread(new SubscriptionRunnable(activity, notify, error));
        }
    }
}
