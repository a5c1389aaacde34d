/*
 * Turns a dialog button press into a background status change for one managed user. onClick wraps
 * an AdminStatusTask in a ServiceActionTask that carries the admin_status_changed message and the
 * panel refresher, then runs it on the activity executor.
 */
package app.ui;

import android.content.DialogInterface;

import app.api.ManagedUser;
import app.vpn.runtime.ServiceActionTask;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class AdminActionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final AdminUserPanel refresher;
    public final ManagedUser user;
    /**
     * Status value passed unchanged to a new AdminStatusTask on every button press.
     */
    public final String status;

    public AdminActionClickListener(MainActivity activity, AdminUserPanel refresher, ManagedUser user, String status) {
        this.activity = activity;
        this.refresher = refresher;
        this.user = user;
        this.status = status;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        AdminStatusTask statusTask = new AdminStatusTask(this.activity, this.user, this.status);
        ServiceActionTask task = new ServiceActionTask(statusTask, this.activity, R.string.admin_status_changed, this.refresher);
        this.activity.executor.execute(task);
    }
}
