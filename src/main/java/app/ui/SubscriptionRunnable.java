/*
 * Applies the outcome of a subscription refresh to the SubscriptionActivity as a Runnable, with
 * the constructor deciding whether it reports a failure or installs new account data. Both paths
 * stop the refreshing indicator. The notify flag decides whether a toast is shown.
 */
package app.ui;

import android.widget.Toast;

import app.api.AccountInfo;
import ru.mitatro.app.R;
import ru.mitatro.app.SubscriptionActivity;

public final class SubscriptionRunnable implements Runnable {

    public final int kind;
    public final SubscriptionActivity activity;
    public final Object payload;
    public final boolean notify;

    /**
     * This is the failure form, and payload must be the Throwable whose message goes into the
     * error toast.
     */
    public SubscriptionRunnable(SubscriptionActivity activity, boolean notify, Throwable payload) {
        this.kind = 1;
        this.activity = activity;
        this.notify = notify;
        this.payload = payload;
    }

    /**
     * This is the success form, and payload must be the refreshed AccountInfo.
     */
    public SubscriptionRunnable(SubscriptionActivity activity, AccountInfo payload, boolean notify) {
        this.kind = 0;
        this.activity = activity;
        this.payload = payload;
        this.notify = notify;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        boolean notify = this.notify;
        SubscriptionActivity activity = this.activity;
        switch (this.kind) {
            case 1:
                activity.setRefreshing(false);
                // In this branch the notify flag is true only for a failure that should be shown;
                // when it is false the spinner stops without a toast.
                if (notify) {
                    String error = ((Throwable) payload).getMessage();
                    // A null message falls back to the generic error text, so the toast never
                    // shows an empty reason.
                    if (error == null) {
                        error = activity.getString(ru.mitatro.app.R.string.generic_error);
                    }
                    String message = activity.getString(ru.mitatro.app.R.string.subscription_refresh_failed, new Object[]{error});
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    return;
                }
                return;
            default:
                AccountInfo account = (AccountInfo) payload;
                // The new account is stored before bindSubscription so the views are bound from
                // fresh data. Only after that is the refreshing indicator turned off.
                activity.subscription = account;
                activity.bindSubscription();
                activity.setRefreshing(false);
                if (notify) {
                    // A successful refresh uses a short toast, while failures use a long one.
                    Toast.makeText(activity, ru.mitatro.app.R.string.subscription_refreshed, Toast.LENGTH_SHORT).show();
                    return;
                }
                return;
        }
    }
}
