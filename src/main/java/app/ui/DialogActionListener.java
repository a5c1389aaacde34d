/*
 * Handles button clicks for four dialogs, chosen by mode, with target and data holding different
 * objects per constructor. Mode 0 closes a dialog and opens either the password change dialog or
 * the owner panel. Mode 1 saves the split-tunneling selection. Mode 2 closes the update prompt,
 * disables the update button and starts the download task on the executor. Mode 3 opens a details
 * dialog for a managed user, with a status switch and a device reset.
 */
package app.ui;

import android.app.AlertDialog;
import kotlin.collections.CollectionsKt;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

import app.api.AccountInfo;
import app.api.ManagedUser;
import app.update.AppRelease;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class DialogActionListener implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * The AccountInfo in mode 0, the InstalledAppAdapter in mode 1, the AppRelease in mode 2 and
     * the AdminUserPanel in mode 3.
     */
    public final Object data;
    /**
     * The AlertDialog to dismiss in modes 0 to 2. In mode 3 it holds the ManagedUser being shown.
     */
    public final Object target;
    public final int mode;

    public DialogActionListener(AlertDialog dialog, InstalledAppAdapter adapter, MainActivity activity) {
        this.mode = 1;
        this.activity = activity;
        this.data = adapter;
        this.target = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Object data = this.data;
        Object target = this.target;
        switch (this.mode) {
            case 0:
                ((AlertDialog) target).dismiss();
                AccountInfo account = (AccountInfo) data;
                // An account that must change its password gets the password dialog in place of
                // the owner panel.
                if (account.mustChangePassword) {
                    activity.showChangePasswordDialog();
                    break;
                } else {
                    View panelView = activity.getLayoutInflater().inflate(R.layout.dialog_owner_panel, (ViewGroup) null);
                    TextView summaryText = (TextView) panelView.findViewById(R.id.ownerSummary);
                    LinearLayout usersList = (LinearLayout) panelView.findViewById(R.id.ownerUsersList);
                    ProgressBar progressBar = (ProgressBar) panelView.findViewById(R.id.ownerProgress);
                    TextView messageText = (TextView) panelView.findViewById(R.id.ownerMessage);
                    Button inviteButton = (Button) panelView.findViewById(R.id.createInviteButton);
                    Dialog panelDialog = new AlertDialog.Builder(activity).setTitle(R.string.admin_title).setView(panelView).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).create();
                    // The invite button's listener and the show listener are set before show().
                    // Users are loaded into usersList only when the panel appears.
                    inviteButton.setOnClickListener(new ExecuteClickListener(inviteButton, progressBar, messageText, activity));
                    panelDialog.setOnShowListener(new ShowLoaderListener(usersList, progressBar, messageText, summaryText, activity));
                    panelDialog.show();
                    break;
                }
            case 1:
                InstalledAppAdapter adapter = (InstalledAppAdapter) data;
                // The selection is kept in the private "split_tunneling" preferences under
                // "excluded_packages", so the chosen packages are stored as the ones to exclude.
                SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("split_tunneling", Context.MODE_PRIVATE);
                Set selected = CollectionsKt.toSet(adapter.selectedPackages);
                // apply() writes in the background. The toast and dismiss below do not wait for
                // the write to finish.
                preferences.edit().putStringSet("excluded_packages", CollectionsKt.toSet(selected)).apply();
                Toast.makeText(activity, R.string.split_tunneling_saved, Toast.LENGTH_LONG).show();
                ((AlertDialog) target).dismiss();
                break;
            case 2:
                ((AlertDialog) target).dismiss();
                // The label is formatted with 0 as its argument, and the update button is disabled
                // before UpdateCheckTask mode 1 starts on the executor.
                String downloadingLabel = activity.getString(R.string.action_downloading_update, 0);
                activity.setUpdateButtonState(false, downloadingLabel);
                activity.executor.execute(new UpdateCheckTask(activity, (AppRelease) data, 1));
                break;
            default:
                ManagedUser user = (ManagedUser) target;
                AccountInfo userAccount = user.account;
                boolean active = userAccount.status.equals("active");
                // The positive button switches the user to the opposite status
                String newStatus = active ? "suspended" : "active";
                // For example, status "suspended" gives active false, newStatus "active" and the
                // restore label. Any status other than exactly "active" is shown as suspended and
                // offered restore.
                int actionLabel = newStatus.equals("active") ? R.string.action_restore : R.string.action_suspend;
                // The message shows the status text, the user's active device count and the
                // account's maxDevices. Both action buttons get the panel so that they can act on
                // it afterwards.
                new AlertDialog.Builder(activity).setTitle(userAccount.username).setMessage(activity.getString(R.string.admin_user_details, activity.getString(active ? R.string.account_status_active : R.string.account_status_suspended), Integer.valueOf(user.activeDevices), Integer.valueOf(userAccount.maxDevices))).setPositiveButton(actionLabel, new AdminActionClickListener(activity, (AdminUserPanel) data, user, newStatus)).setNeutralButton(R.string.action_reset_devices, new DialogClickListener((AdminUserPanel) data, user, activity)).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).show();
                break;
        }
    }

    public DialogActionListener(AlertDialog dialog, AccountInfo account, MainActivity activity) {
        this.mode = 0;
        this.target = dialog;
        this.data = account;
        this.activity = activity;
    }

    public DialogActionListener(AlertDialog dialog, MainActivity activity, AppRelease release) {
        this.mode = 2;
        this.target = dialog;
        this.activity = activity;
        this.data = release;
    }

    public DialogActionListener(AdminUserPanel panel, ManagedUser user, MainActivity activity) {
        this.mode = 3;
        this.activity = activity;
        this.target = user;
        this.data = panel;
    }
}
