/*
 * Applies an updated account to the activity on the UI thread and closes the dialog that produced
 * it. Both modes store the account, redraw from the current VPN state snapshot and dismiss the
 * dialog. Any mode other than 0 also shows an email-changed toast.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import app.api.AccountInfo;
import app.vpn.runtime.VpnStateStore;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class DialogApplyTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final AccountInfo account;
    public final AlertDialog dialog;

    public DialogApplyTask(MainActivity activity, AccountInfo account, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.account = account;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The account is stored before applyState so the redraw uses the new value.
                activity.account = account;
                activity.applyState(VpnStateStore.snapshot);
                dialog.dismiss();
                break;

            default:
                activity.account = account;
                activity.applyState(VpnStateStore.snapshot);
                dialog.dismiss();
                Toast.makeText(activity, R.string.email_changed, Toast.LENGTH_SHORT).show();
                break;
        }
    }

}
