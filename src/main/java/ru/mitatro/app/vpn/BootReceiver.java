/*
 * Restarts the VPN after the device finishes booting, but only when the reconnect preference is
 * on, a stored profile parses and is active, and VPN consent already exists. It reads the saved
 * profile through UpdateManager and parses it into a Result. A parse failure clears the session
 * and ends the flow, and success leads to starting MitaTroService in the foreground.
 */
package ru.mitatro.app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import kotlin.jvm.internal.Intrinsics;
import app.vpn.VpnProfile;
import kotlin.Result;
import result.ResultUtils;
import text.StringUtils;
import app.update.UpdateManager;
import app.update.VpnUtilsKt;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            return;
        }
        // A missing preference counts as false, so a fresh install never reconnects at boot.
        if (!context.getSharedPreferences("mitatro.secure.v1", 0).getBoolean("reconnect", false)) {
            return;
        }
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
        UpdateManager updateManager = new UpdateManager(appContext, 1);
        String storedProfile = updateManager.readSecret("profile");
        VpnProfile profile = null;
        Object parsed = null;
        if (storedProfile != null
                && !StringUtils.isBlank("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEv64s71qGwYs4kN2TO6yT7FuKsMUPCIhyI94x+bZDz+TtdZL8uqOu9XL2i8g8fh4jNfydYSE82RUI1GSRTFqZpg==")) {
            Object result;
            try {
                result = VpnUtilsKt.parseSignedProfile(storedProfile);
            } catch (Throwable e) {
                // Wrapping the thrown error as a failed Result lets one check below handle both
                // thrown and returned failures.
                result = new Result.Failure(e);
            }
            // A stored profile that fails to parse is dropped
            if (ResultUtils.exceptionOrNull(result) == null) {
                parsed = result;
            } else {
                // parsed stays null here, so the restart below is skipped.
                updateManager.clearSession();
            }
            profile = (VpnProfile) parsed;
            parsed = profile;
        }
        if (parsed != null && VpnProfile.isActive(profile)) {
            // Only reconnect when VPN permission was already granted
            if (VpnService.prepare(context) != null) {
                return;
            }
            Intent startIntent = new Intent(context, MitaTroService.class).setAction("ru.mitatro.app.START");
            Intrinsics.checkNotNullExpressionValue(startIntent, "setAction(...)");
            // A foreground start is used because the app is in the background at boot, and the
            // service must then promote itself to the foreground promptly.
            context.startForegroundService(startIntent);
        }
    }
}
