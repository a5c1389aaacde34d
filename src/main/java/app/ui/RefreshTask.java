package app.ui;

import java.util.Set;

import app.api.AccountInfo;
import app.api.AuthRepository;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import result.ResultUtils;
import ru.mitatro.app.SubscriptionActivity;

/**
 * Reloads the account off the UI thread and posts exactly one outcome back to it.
 */
public final class RefreshTask implements Runnable {
    public final SubscriptionActivity activity;
    public final boolean notify;

    public RefreshTask(SubscriptionActivity subscriptionActivity, boolean z) {
        this.activity = subscriptionActivity;
        this.notify = z;
    }

    @Override
    public final void run() {
        Object invoke;
        SubscriptionActivity subscriptionActivity = this.activity;
        Set set = SubscriptionActivity.paidPlans;
        try {
            AuthRepository authRepository = subscriptionActivity.repository;
            // A repository that has not been set throws, and the catch below turns that into a
            // Failure like any request error.
            if (authRepository != null) {
                invoke = authRepository.refreshAccount();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("repository");
                throw null;
            }
        } catch (Throwable th) {
            invoke = new Result.Failure(th);
        }
        boolean notify = this.notify;
        // Success and failure are exclusive, so only one of the two posts happens. notify is
        // passed unchanged to either view controller.
        if (!(invoke instanceof Result.Failure)) {
            AccountInfo account = (AccountInfo) invoke;
            subscriptionActivity.runOnUiThread(new SubscriptionRunnable(subscriptionActivity, account, notify));
        }
        Throwable error = ResultUtils.exceptionOrNull(invoke);
        if (error != null) {
            subscriptionActivity.runOnUiThread(new SubscriptionRunnable(subscriptionActivity, notify, error));
        }
    }
}
