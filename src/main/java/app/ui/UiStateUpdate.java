/*
 * Main-thread update with three modes selected by action, reading first and second as values
 * specific to the mode. Code 0 shows an activation failure in red in a given text view. Code 1
 * stores a profile and account and may start a pending connect. Any other code applies a sign-in
 * session and closes its dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.api.AccountInfo;
import app.api.AuthSession;
import kotlin.jvm.internal.Intrinsics;
import app.vpn.VpnProfile;
import app.vpn.runtime.VpnStateStore;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class UiStateUpdate implements Runnable {
    public final int action;
    public final Object first;
    public final MainActivity activity;
    public final Object second;

    /**
     * Shortcut for action 0, with the error view as first and the Throwable as second.
     */
    public UiStateUpdate(TextView errorView, MainActivity activity, Throwable error) {
        this.action = 0;
        this.first = errorView;
        this.activity = activity;
        this.second = error;
    }

    public UiStateUpdate(MainActivity activity, Object first, Object second, int action) {
        this.action = action;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                TextView errorView = (TextView) this.first;
                errorView.setTextColor(activity.getColor(R.color.danger));
                String message = ((Throwable) this.second).getMessage();
                if (message == null) {
                    message = activity.getString(R.string.generic_error);
                    Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                }
                errorView.setText(activity.getString(R.string.activation_failed, message));
                // The view is made visible last, after its color and text are set.
                errorView.setVisibility(View.VISIBLE);
                return;
            case 1:
                VpnProfile profile = (VpnProfile) this.first;
                AccountInfo account = (AccountInfo) this.second;
                // Profile and account are assigned before applyState, so the redraw from the
                // current snapshot already sees them.
                activity.profile = profile;
                activity.account = account;
                activity.applyState(VpnStateStore.snapshot);
                // A pending connect runs only once an account exists. With a null account the flag
                // stays set for a later update.
                if (activity.pendingConnect && account != null) {
                    activity.pendingConnect = false;
                    activity.connect();
                    return;
                }
                return;
            default:
                AuthSession auth = (AuthSession) this.first;
                AlertDialog dialog = (AlertDialog) this.second;
                activity.account = auth.account;
                activity.profile = auth.profile;
                // The redraw uses the shared VpnStateStore snapshot with the new session already
                // in place.
                activity.applyState(VpnStateStore.snapshot);
                // The dialog closes before any password-change dialog opens, so the two are never
                // shown together.
                dialog.dismiss();
                if (auth.account.mustChangePassword) {
                    activity.showChangePasswordDialog();
                    return;
                }
                return;
        }
    }
}
