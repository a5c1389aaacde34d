package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Network;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;
import ru.mitatro.app.SubscriptionActivity;
import ru.mitatro.app.vpn.MitaTroService;
import ru.mitatro.engine.vpnengine.Vpnengine;

/**
 * Runnable whose work is chosen by action. owner and argument are cast to a different type in each
 * branch, so a mismatched combination throws ClassCastException when run.
 */
public final class DelayedReconnect implements Runnable {
    public final int action;
    public final ContextWrapper owner;
    public final Object argument;

    public DelayedReconnect(ContextWrapper owner, Object argument, int action) {
        this.action = action;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity activity = (MainActivity) this.owner;
                Function0 handler = (Function0) this.argument;
                DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
                // Toast duration 0 is Toast.LENGTH_SHORT and 1 is Toast.LENGTH_LONG. The device
                // list is reloaded after the revoke message is shown.
                Toast.makeText(activity, R.string.device_revoked_success, 0).show();
                handler.invoke();
                return;
            case 1:
                MainActivity other = (MainActivity) this.owner;
                DateTimeFormatter dateTimeFormatter2 = MainActivity.DATE_FORMATTER;
                String string = other.getString(R.string.action_check_update);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                other.showProgress(true, string);
                // The file is stored on the activity before the permission check, so it is still
                // recorded when the install waits on the settings screen below.
                File file = other.pendingUpdate = (File) this.argument;
                // Without permission to install unknown apps, this opens that setting for this
                // package with request code 4003 and returns. installUpdate is not called on this
                // path.
                if (!other.getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(other, R.string.update_install_permission, 1).show();
                    other.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + other.getPackageName())), 4003);
                    return;
                }
                other.installUpdate(file);
                return;
            case 2:
                String url = (String) this.argument;
                SubscriptionActivity subscriptionActivity = (SubscriptionActivity) this.owner;
                View buyButton = subscriptionActivity.buyButton;
                // buyButton is a late-initialised property. Reading it before it is set raises the
                // uninitialized-property exception, so throw null is never reached.
                if (buyButton == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("buyButton");
                    throw null;
                }
                // The button is re-enabled before the browser is launched, so it stays usable when
                // no app can open the URL.
                buyButton.setEnabled(true);
                try {
                    subscriptionActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(subscriptionActivity, R.string.subscription_browser_unavailable, 1).show();
                }
                return;
            case 3:
                SubscriptionActivity subscriptionActivity2 = (SubscriptionActivity) this.owner;
                View button = subscriptionActivity2.buyButton;
                if (button != null) {
                    button.setEnabled(true);
                    String message = ((Throwable) this.argument).getMessage();
                    if (message == null) {
                        message = subscriptionActivity2.getString(R.string.generic_error);
                        Intrinsics.checkNotNullExpressionValue(message, "getString(...)");
                    }
                    Toast.makeText(subscriptionActivity2, subscriptionActivity2.getString(R.string.subscription_checkout_failed, message), 1).show();
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("buyButton");
                throw null;
            case 4:
                // argument may be null. The engine stops under the service lock, any Throwable
                // from stop is ignored, and ACTION_IN_PROGRESS is cleared either way.
                Function0 actionRunner = (Function0) this.argument;
                AtomicBoolean atomicBoolean = MitaTroService.ACTION_IN_PROGRESS;
                try {
                    synchronized (MitaTroService.ENGINE_LOCK) {
                        Vpnengine.stop();
                    }
                } catch (Throwable unused) {
                }
                atomicBoolean.set(false);
                if (actionRunner != null) {
                    actionRunner.invoke();
                    return;
                }
                return;
            default:
                // Network change. A resolved network becomes the underlying one. With no resolved
                // network, a restart is scheduled only when no tunnel exists. An open tunnel is
                // left alone.
                MitaTroService service = (MitaTroService) this.owner;
                Network network = (Network) this.argument;
                Network resolve = service.findFallbackNetwork(network);
                if (resolve != null) {
                    service.onUnderlyingNetworkChanged(resolve, null);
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
