/*
 * Runs one of six follow-ups chosen by the action code, and each branch casts owner and argument
 * to the types it expects. Codes 0 and 1 need a MainActivity owner and codes 2 and 3 a
 * SubscriptionActivity. Code 4 never reads owner. Any other code needs a MitaTroService owner with
 * a Network argument. An owner or argument of the wrong type for the code fails with
 * ClassCastException when run.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import ru.mitatro.app.SubscriptionActivity;
import ru.mitatro.app.vpn.MitaTroService;
import ru.mitatro.engine.vpnengine.Vpnengine;

public final class ContextActionTask implements Runnable {
    /**
     * Selects the branch in run. Codes 0 to 4 are named cases and every other value falls to the
     * network branch.
     */
    public final int action;
    public final ContextWrapper owner;
    /**
     * Payload for the branch, by code: a Function0, a File, a URL String, a Throwable, an optional
     * Function0, or a Network.
     */
    public final Object argument;

    public ContextActionTask(ContextWrapper owner, Object argument, int action) {
        this.action = action;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                MainActivity activity = (MainActivity) this.owner;
                Function0 reloadDevices = (Function0) this.argument;
                // The device list is reloaded after the revoke message is shown.
                Toast.makeText(activity, R.string.device_revoked_success, Toast.LENGTH_SHORT).show();
                reloadDevices.invoke();
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.owner;
                String checkUpdateLabel = activity.getString(R.string.action_check_update);
                Intrinsics.checkNotNullExpressionValue(checkUpdateLabel, "getString(...)");
                // The update button is re-enabled with its check-update label before the install
                // step, on both the permission path and the install path.
                activity.setUpdateButtonState(true, checkUpdateLabel);
                // The file is stored in pendingUpdate before the permission check, so it stays
                // recorded even when this branch returns early.
                File file = activity.pendingUpdate = (File) this.argument;
                // Without permission to install unknown apps, this opens that setting for this
                // package with request code REQUEST_INSTALL and returns. installUpdate is not
                // called on this path.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(activity, R.string.update_install_permission, Toast.LENGTH_LONG).show();
                    activity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + activity.getPackageName())), MainActivity.REQUEST_INSTALL);
                    return;
                }
                activity.installUpdate(file);
                return;
            }
            case 2: {
                String url = (String) this.argument;
                SubscriptionActivity activity = (SubscriptionActivity) this.owner;
                View buyButton = activity.buyButton;
                if (buyButton == null) {
                    // An unset buyButton throws Kotlin's uninitialized-property exception, so the
                    // throw null that follows is never reached.
                    Intrinsics.throwUninitializedPropertyAccessException("buyButton");
                    throw null;
                }
                // The button is re-enabled before the browser launch, so a failed launch still
                // leaves it usable.
                buyButton.setEnabled(true);
                try {
                    // Any app that handles VIEW for the URL can open it. If no app handles it,
                    // only a toast is shown.
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.subscription_browser_unavailable, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 3: {
                SubscriptionActivity activity = (SubscriptionActivity) this.owner;
                View buyButton = activity.buyButton;
                if (buyButton != null) {
                    buyButton.setEnabled(true);
                    String message = ((Throwable) this.argument).getMessage();
                    // A Throwable without a message falls back to the generic error text, so the
                    // toast always names a reason.
                    if (message == null) {
                        message = activity.getString(R.string.generic_error);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    }
                    Toast.makeText(activity, activity.getString(R.string.subscription_checkout_failed, message), Toast.LENGTH_LONG).show();
                    return;
                }
                // Reached only when buyButton is unset, matching the check in case 2.
                Intrinsics.throwUninitializedPropertyAccessException("buyButton");
                throw null;
            }
            case 4:
                // argument may be null. The engine stops under the service lock, any Throwable
                // from stop is ignored, and ACTION_IN_PROGRESS is cleared either way.
                Function0 afterStop = (Function0) this.argument;
                try {
                    synchronized (MitaTroService.ENGINE_LOCK) {
                        Vpnengine.stop();
                    }
                } catch (Throwable unused) {
                }
                MitaTroService.ACTION_IN_PROGRESS.set(false);
                if (afterStop != null) {
                    afterStop.invoke();
                    return;
                }
                return;
            default:
                MitaTroService service = (MitaTroService) this.owner;
                Network network = (Network) this.argument;
                // The service looks for a fallback based on the given network. If one exists it
                // becomes the underlying network. Otherwise the service waits for a network only
                // when tunnelDescriptor is null, and with a tunnel present nothing happens.
                Network fallback = service.findFallbackNetwork(network);
                if (fallback != null) {
                    service.onUnderlyingNetworkChanged(fallback, null);
                    return;
                } else if (service.tunnelDescriptor == null) {
                    service.waitForNetwork(true);
                    return;
                } else {
                    return;
                }
        }
    }
}
