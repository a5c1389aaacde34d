/*
 * Broadcast receiver that rebuilds a VPN state snapshot from intent extras and hands it to the
 * main activity. The stage extra is parsed as a VpnStage name. The remaining extras fill the
 * snapshot fields, with defaults when absent.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result;
import app.vpn.runtime.VpnSnapshot;
import app.vpn.runtime.VpnStage;
import ru.mitatro.app.MainActivity;

public final class StageReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public StageReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Object result;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            String stageName = intent.getStringExtra("stage");
            if (stageName == null) {
                stageName = "";
            }
            // valueOf throws for a name that is not a constant. The catch captures that throw as a
            // Failure instead of letting it escape onReceive.
            result = VpnStage.valueOf(stageName);
        } catch (Throwable error) {
            result = new Result.Failure(error);
        }
        // an unknown or missing stage name falls back to IDLE
        VpnStage fallback = VpnStage.IDLE;
        VpnStage stage = (VpnStage) (result instanceof Result.Failure ? fallback : result);
        // Counts and byte rates default to 0 and retry_scheduled defaults to false. The error and
        // route_name extras stay null when absent.
        VpnSnapshot snapshot = new VpnSnapshot(stage, intent.getStringExtra("error"), intent.getStringExtra("route_name"), intent.getIntExtra("route_index", 0), intent.getIntExtra("route_count", 0), intent.getLongExtra("download_bytes_per_second", 0L), intent.getLongExtra("upload_bytes_per_second", 0L), intent.getIntExtra("failed_attempts", 0), intent.getIntExtra("max_automatic_attempts", 0), intent.getBooleanExtra("retry_scheduled", false));
        this.activity.applyState(snapshot);
    }
}
