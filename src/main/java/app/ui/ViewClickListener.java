/*
 * Handles clicks on the subscription screen and the split tunneling clear button by a kind number,
 * and casts target to the type each kind expects. Kind 0 closes the activity. Kind 1 disables the
 * buy button and queues a checkout task, and kind 2 starts a refresh. Any other kind clears the
 * adapter's selection.
 */
package app.ui;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import ru.mitatro.app.SubscriptionActivity;

public final class ViewClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    /**
     * target must match the kind: a SubscriptionActivity for kinds 0 to 2 and an
     * InstalledAppAdapter for any other kind, or the cast in onClick fails.
     */
    public ViewClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        Object target = this.target;
        switch (this.kind) {
            case 0:
                ((SubscriptionActivity) target).finish();
                return;
            case 1:
                SubscriptionActivity subscriptionActivity = (SubscriptionActivity) target;
                View buyButton = subscriptionActivity.buyButton;
                if (buyButton == null) {
                    // buyButton is a late-initialised field, so a click before it is set throws
                    // here.
                    Intrinsics.throwUninitializedPropertyAccessException("buyButton");
                    throw null;
                }
                // The button is disabled before the task is queued, so further taps do nothing
                // until it is re-enabled.
                buyButton.setEnabled(false);
                subscriptionActivity.executor.execute(new ScrollOrCheckoutTask(subscriptionActivity, 1));
                return;
            case 2:
                SubscriptionActivity refreshingActivity = (SubscriptionActivity) target;
                // The refreshing state is shown before the refresh task is queued on the executor.
                refreshingActivity.setRefreshing(true);
                refreshingActivity.executor.execute(new RefreshTask(refreshingActivity, true));
                return;
            default:
                InstalledAppAdapter adapter = (InstalledAppAdapter) target;
                // Clear empties the shared selection set, refreshes the list and then updates the
                // selection count.
                adapter.selectedPackages.clear();
                adapter.notifyDataSetChanged();
                adapter.onSelectionChanged.invoke();
                return;
        }
    }
}
