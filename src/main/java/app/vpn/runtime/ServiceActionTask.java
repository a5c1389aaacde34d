/*
 * Runnable that holds three untyped object slots and an int, read according to a kind code. Kinds
 * 0 to 2 probe one route of a VPN profile on the service. Kind 3, set by the first constructor,
 * runs an action and then reports the outcome on the activity's UI thread.
 */
package app.vpn.runtime;

import app.ui.AdminUserPanel;
import app.ui.ErrorPoster;
import app.ui.ToastTask;
import app.vpn.VpnProfile;
import app.vpn.VpnRoute;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.Result;
import result.ResultUtils;

import ru.mitatro.app.MainActivity;
import ru.mitatro.app.vpn.MitaTroService;

public final class ServiceActionTask implements Runnable {
    /**
     * The fields are untyped so one class serves both constructors; each branch of run casts them
     * back to the types its constructor stored, so a mismatched kind fails with
     * ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object context;
    public final Object extra;
    public final int position;

    /**
     * Stores the action in target and the activity in context; position carries the resource id
     * that is handed to the toast task on success.
     */
    public ServiceActionTask(Function0 actionRunner, MainActivity activity, int posterResId, AdminUserPanel panel) {
        this.kind = 3;
        this.target = actionRunner;
        this.context = activity;
        this.position = posterResId;
        this.extra = panel;
    }

    /**
     * Builds a route variant; kinds 0 to 2 all call probeRoute with these arguments.
     */
    public ServiceActionTask(MitaTroService service, VpnProfile profile, VpnRoute route, int routeIndex, int kind) {
        this.kind = kind;
        this.target = service;
        this.context = profile;
        this.extra = route;
        this.position = routeIndex;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int position = this.position;
        Object extra = this.extra;
        Object context = this.context;
        Object target = this.target;
        switch (kind) {
            case 0:
                ((MitaTroService) target).probeRoute((VpnProfile) context, (VpnRoute) extra, position);
                return;
            case 1:
                ((MitaTroService) target).probeRoute((VpnProfile) context, (VpnRoute) extra, position);
                return;
            case 2:
                ((MitaTroService) target).probeRoute((VpnProfile) context, (VpnRoute) extra, position);
                return;
            default:
                // Any Throwable from the action is caught and wrapped, so run never throws.
                // Success posts a toast with the resource id and panel, and failure posts the
                // error; both are posted to the UI thread.
                Object result;
                try {
                    ((Function0) target).invoke();
                    result = Unit.INSTANCE;
                } catch (Throwable failure) {
                    result = new Result.Failure(failure);
                }
                boolean failed = result instanceof Result.Failure;
                MainActivity activity = (MainActivity) context;
                if (!failed) {
                    activity.runOnUiThread(new ToastTask(activity, position, (AdminUserPanel) extra));
                }
                Throwable error = ResultUtils.exceptionOrNull(result);
                if (error != null) {
                    activity.runOnUiThread(new ErrorPoster(activity, error, 1));
                    return;
                }
                return;
        }
    }
}
