/*
 * Runs on the UI thread to finish an account dialog after a background call succeeds. One mode
 * confirms a password reset and reloads the account. The other clears the signed-in account after
 * deletion. Which mode runs is fixed by the constructor used, and the two constructors differ only
 * in argument order.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import app.update.VpnUtilsKt;
import app.vpn.runtime.VpnStateStore;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class AccountDialogTask implements Runnable {
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                dialog.dismiss();
                Toast.makeText(
                        activity,
                        R.string.password_reset_success,
                        Toast.LENGTH_LONG).show();

                activity.reloadAccount();

                break;

            // Account and profile are cleared before applyState so the redraw from the current
            // snapshot sees no account, and the VPN service is stopped before that redraw.
            default:
                activity.account = null;
                activity.profile = null;
                VpnUtilsKt.stopVpnService(activity);
                activity.applyState(VpnStateStore.snapshot);
                dialog.dismiss();
                Toast.makeText(activity, R.string.delete_account_success, Toast.LENGTH_LONG).show();
                break;
        }
    }
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final int mode;

    /**
     * Argument order (activity, dialog) selects mode 1, the account-deletion path; the reversed
     * order below selects mode 0.
     */
    public AccountDialogTask(MainActivity activity,AlertDialog dialog) {
        mode = 1;
        this.activity = activity;
        this.dialog = dialog;
    }
    public AccountDialogTask( AlertDialog dialog,MainActivity activity) {
        mode = 0;
        this.activity = activity;
        this.dialog = dialog;
    }
}
