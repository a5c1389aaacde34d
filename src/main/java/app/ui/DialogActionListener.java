package app.ui;

import android.app.AlertDialog;
import kotlin.collections.CollectionsKt;
import android.app.Dialog;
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

/**
 * Click handler whose mode decides how data and target are cast; each constructor sets a fixed
 * mode.
 */
public final class DialogActionListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Object data;
    public final Object target;
    public final int mode;

    public DialogActionListener(AlertDialog alertDialog, InstalledAppAdapter installedAppAdapter, MainActivity mainActivity) {
        this.mode = 1;
        this.activity = mainActivity;
        this.data = installedAppAdapter;
        this.target = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        Object obj = this.data;
        Object obj2 = this.target;
        switch (this.mode) {
            case 0:
                ((AlertDialog) obj2).dismiss();
                AccountInfo accountInfo = (AccountInfo) obj;
                // A pending forced password change takes priority over opening the owner panel.
                if (accountInfo.mustChangePassword) {
                    mainActivity.showChangePasswordDialog();
                    break;
                } else {
                    View view1 = mainActivity.getLayoutInflater().inflate(R.layout.dialog_owner_panel, (ViewGroup) null);
                    TextView view2 = (TextView) view1.findViewById(R.id.ownerSummary);
                    LinearLayout view3 = (LinearLayout) view1.findViewById(R.id.ownerUsersList);
                    ProgressBar view4 = (ProgressBar) view1.findViewById(R.id.ownerProgress);
                    TextView view5 = (TextView) view1.findViewById(R.id.ownerMessage);
                    Button view6 = (Button) view1.findViewById(R.id.createInviteButton);
                    Dialog create = new AlertDialog.Builder(mainActivity).setTitle(R.string.admin_title).setView(view1).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).create();
                    view6.setOnClickListener(new ExecuteClickListener(view6, view4, view5, mainActivity));
                    create.setOnShowListener(new ShowLoaderListener(view3, view4, view5, view2, mainActivity));
                    create.show();
                    break;
                }
            case 1:
                InstalledAppAdapter installedAppAdapter = (InstalledAppAdapter) obj;
                SharedPreferences sharedPreferences = mainActivity.getApplicationContext().getSharedPreferences("split_tunneling", 0);
                // Selected packages are copied into a set before storage, so later changes to the
                // adapter do not alter the saved value.
                Set set = CollectionsKt.toSet(installedAppAdapter.selectedPackages);
                sharedPreferences.edit().putStringSet("excluded_packages", CollectionsKt.toSet(set)).apply();
                // Duration 1 is Toast.LENGTH_LONG.
                Toast.makeText(mainActivity, R.string.split_tunneling_saved, 1).show();
                ((AlertDialog) obj2).dismiss();
                break;
            case 2:
                ((AlertDialog) obj2).dismiss();
                // Starts the progress text at 0 before the download begins on the executor.
                String string = mainActivity.getString(R.string.action_downloading_update, 0);
                mainActivity.showProgress(false, string);
                mainActivity.executor.execute(new UpdateCheckTask(mainActivity, (AppRelease) obj, 1));
                break;
            default:
                ManagedUser managedUser = (ManagedUser) obj2;
                AccountInfo accountInfo2 = managedUser.account;
                // Any status other than "active" is treated as suspended, so the button offers to
                // restore it.
                boolean equals = accountInfo2.status.equals("active");
                // The positive button switches the user to the opposite status
                String str = equals ? "suspended" : "active";
                int i = str.equals("active") ? R.string.action_restore : R.string.action_suspend;
                new AlertDialog.Builder(mainActivity).setTitle(accountInfo2.username).setMessage(mainActivity.getString(R.string.admin_user_details, mainActivity.getString(equals ? R.string.account_status_active : R.string.account_status_suspended), Integer.valueOf(managedUser.activeDevices), Integer.valueOf(accountInfo2.maxDevices))).setPositiveButton(i, new AdminActionClickListener(mainActivity, (AdminUserPanel) obj, managedUser, str)).setNeutralButton(R.string.action_reset_devices, new DialogClickListener((AdminUserPanel) obj, managedUser, mainActivity)).setNegativeButton(R.string.action_close, (DialogInterface.OnClickListener) null).show();
                break;
        }
    }

    public DialogActionListener(AlertDialog alertDialog, AccountInfo accountInfo, MainActivity mainActivity) {
        this.mode = 0;
        this.target = alertDialog;
        this.data = accountInfo;
        this.activity = mainActivity;
    }

    public DialogActionListener(AlertDialog alertDialog, MainActivity mainActivity, AppRelease appRelease) {
        this.mode = 2;
        this.target = alertDialog;
        this.activity = mainActivity;
        this.data = appRelease;
    }

    public DialogActionListener(AdminUserPanel adminUserPanel, ManagedUser managedUser, MainActivity mainActivity) {
        this.mode = 3;
        this.activity = mainActivity;
        this.target = managedUser;
        this.data = adminUserPanel;
    }
}
