package app.ui;

import android.widget.Toast;

import java.util.Set;

import app.api.AccountInfo;
import ru.mitatro.app.R;
import ru.mitatro.app.SubscriptionActivity;

/**
 * Posts the result of a subscription refresh back to the activity, where kind 1 carries a failure
 * and kind 0 carries account data.
 */
public final class SubscriptionRunnable implements Runnable {

    public final int kind;
    public final SubscriptionActivity activity;
    public final Object payload;
    public final boolean success;

    public SubscriptionRunnable(SubscriptionActivity activity, boolean success, Throwable payload) {
        this.kind = 1;
        this.activity = activity;
        this.success = success;
        this.payload = payload;
    }

    public SubscriptionRunnable(SubscriptionActivity activity, AccountInfo payload, boolean success) {
        this.kind = 0;
        this.activity = activity;
        this.payload = payload;
        this.success = success;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        boolean success = this.success;
        SubscriptionActivity activity = this.activity;
        switch (this.kind) {
            case 1:
                Set<String> isSuccess = SubscriptionActivity.paidPlans;
                activity.setRefreshing(false);
                // In this branch the success flag is true only for a failure that should be shown;
                // when it is false the spinner stops without a toast.
                if (success) {
                    String error = ((Throwable) payload).getMessage();
                    // A throwable with no message falls back to the generic error text.
                    if (error == null) {
                        String string = activity.getString(ru.mitatro.app.R.string.generic_error);
                        error = string;
                    }
                    String message = activity.getString(ru.mitatro.app.R.string.subscription_refresh_failed, new Object[]{error});
                    Toast.makeText(activity, message, 1).show();
                    return;
                }
                return;
            default:
                AccountInfo account = (AccountInfo) payload;
                boolean isSuccess2 = success;
                SubscriptionActivity accessUntil = activity;
                // The account is stored before binding, because bindSubscription reads the field.
                accessUntil.subscription = account;
                accessUntil.bindSubscription();
                accessUntil.setRefreshing(false);
                // The toast appears only for a refresh the user asked for, and silent reloads
                // still rebind the view.
                if (isSuccess2) {
                    Toast.makeText(accessUntil, ru.mitatro.app.R.string.subscription_refreshed, 0).show();
                    return;
                }
                return;
        }
    }
}
