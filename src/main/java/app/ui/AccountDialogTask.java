package app.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import java.time.format.DateTimeFormatter;

import app.update.VpnUtilsKt;
import app.vpn.runtime.VpnStateStore;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import ru.mitatro.app.vpn.MitaTroService;

/**
 * UI-thread follow-up for account dialogs; mode 0 finishes a password reset, any other mode
 * finishes account deletion.
 */
public final class AccountDialogTask implements Runnable {
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                AlertDialog resetDialog = dialog;
                resetDialog.dismiss();
                MainActivity mainActivity = activity;
                Toast.makeText(
                        mainActivity,
                        R.string.password_reset_success,
                        1  ).show();

                // Account is reloaded after the reset because the stored session data may no
                // longer match.
                mainActivity.reloadAccount();

                break;

            default:
                MainActivity currentActivity = activity;
                AlertDialog alertDialog = dialog;
                // Clearing account and device before stopping the VPN keeps applyState from
                // rendering the deleted account.
                currentActivity.account = null;
                currentActivity.profile = null;
                VpnUtilsKt.stopVpnService(currentActivity);
                VpnStateStore vpnStateStore = VpnStateStore.INSTANCE;
                currentActivity.applyState(VpnStateStore.snapshot);
                alertDialog.dismiss();
                Toast.makeText(currentActivity, R.string.delete_account_success, 1).show();
                break;
        }
    }
    public final AlertDialog dialog;
    public final MainActivity activity;
    public final int mode;

    /**
     * The argument order alone selects the mode: (activity, dialog) means deletion, (dialog,
     * activity) means password reset.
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
