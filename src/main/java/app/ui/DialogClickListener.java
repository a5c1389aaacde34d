/*
 * Handles a click in one of two dialogs, with the behaviour fixed by the constructor used. For the
 * server chooser it maps the clicked row to a route and stores or clears the preferred route id in
 * the preferences held by the UpdateManager. It then refreshes the activity from the current VPN
 * snapshot and shows a toast. For the admin user panel it queues a device reset for the account on
 * the activity's executor, wrapped in a ServiceActionTask with the panel.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.List;

import app.api.ManagedUser;
import app.update.UpdateManager;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;
import app.vpn.runtime.ServiceActionTask;
import app.vpn.runtime.VpnStateStore;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final Object target;
    public final Object data;

    /**
     * This is the server chooser form, and onClick casts the target of routePreferences to
     * SharedPreferences, so it must hold one.
     */
    public DialogClickListener(VpnProfile profile, UpdateManager routePreferences, MainActivity activity) {
        this.kind = 1;
        this.target = profile;
        this.data = routePreferences;
        this.activity = activity;
    }

    /**
     * This is the admin panel form: target is the panel and data is the account whose devices are
     * reset.
     */
    public DialogClickListener(AdminUserPanel panel, ManagedUser account, MainActivity activity) {
        this.kind = 0;
        this.activity = activity;
        this.target = panel;
        this.data = account;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 1:
                VpnProfile profile = (VpnProfile) this.target;
                UpdateManager routePreferences = (UpdateManager) this.data;
                List<VpnRoute> routes = profile.routes;
                // The first item is the automatic choice, so routes start at index 1.
                int selectedIndex = which - 1;
                String serverId = null;
                // Example: with two routes, row 0 gives index -1 and so null, which removes the
                // stored id. Row 2 gives index 1 and stores the second route's id. An index past
                // the end also clears the stored id.
                VpnRoute route = (selectedIndex < 0 || selectedIndex >= routes.size()) ? null : routes.get(selectedIndex);
                if (route != null) {
                    serverId = route.id;
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                SharedPreferences.Editor editor = ((SharedPreferences)routePreferences.getTarget()).edit();
                (serverId == null ? editor.remove("preferred_route_id") : editor.putString("preferred_route_id", serverId))
                        .apply();
                dialog.dismiss();
                activity.applyState(VpnStateStore.snapshot);
                // The toast text depends on whether the VPN is active at the moment of the click.
                Toast.makeText(activity, VpnStateStore.snapshot.isActive() ? ru.mitatro.app.R.string.server_selection_reconnect : ru.mitatro.app.R.string.server_selection_saved, Toast.LENGTH_LONG).show();
                return;
            case 0:
                ManagedUser account = (ManagedUser) this.data;
                AdminUserPanel panel = (AdminUserPanel) this.target;
                // The reset runs on the executor and not on the click thread, and
                // ServiceActionTask gets the success string and the panel.
                activity.executor.execute(new ServiceActionTask(new DeviceResetTask(activity, account), activity, ru.mitatro.app.R.string.admin_devices_reset, panel));
                return;
            default:
                return;
        }
    }
}
