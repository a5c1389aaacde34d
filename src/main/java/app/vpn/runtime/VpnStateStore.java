/*
 * Holds the process-wide current VPN snapshot and a short diagnostic log. broadcastState builds
 * the next snapshot from its arguments, taking some values from the previous snapshot or from
 * fixed defaults according to mask bits, stores it and sends it as a broadcast to the app's own
 * package. logMessage appends a timestamped, single-line, shortened message and keeps only the
 * newest entries.
 */
package app.vpn.runtime;

import android.content.Context;
import kotlin.text.StringsKt;
import android.content.Intent;

import java.util.ArrayDeque;

import kotlin.jvm.internal.Intrinsics;

public final class VpnStateStore {
    public static final VpnStateStore INSTANCE = new VpnStateStore();
    /**
     * Changed only inside logMessage, which locks the same INSTANCE object as broadcastState when
     * called on INSTANCE.
     */
    public static final ArrayDeque messageLog = new ArrayDeque();
    /**
     * Volatile so code such as ReconnectTask can read the current stage without taking the lock.
     */
    public static volatile VpnSnapshot snapshot = new VpnSnapshot(VpnStage.IDLE, null, null, 0, 0, 0, 0, 0, 0, false);

    // Set bits of mask select defaults: 4 no error, 8/0x10/0x20 current route, 0x40/0x80 current
    // speeds while connected, 0x100/0x200 zero attempt counters, 0x400 no retry scheduled
    public static void broadcastState(Context context, VpnStage stage, String error, String routeName, int routeIndex, int routeCount, long downloadBytesPerSecond, long uploadBytesPerSecond, int failedAttempts, int maxAutomaticAttempts, boolean retryScheduled, int mask) {
        // The snapshot is read for the defaults, replaced and broadcast under one lock, so a
        // concurrent broadcast cannot overwrite a newer snapshot with stale defaults, and
        // broadcasts leave in the same order as snapshots are written.
        synchronized (INSTANCE) {
            String newError;
            if ((mask & 4) != 0) {
                newError = null;
            } else {
                newError = error;
            }
            String newRouteName;
            if ((mask & 8) != 0) {
                newRouteName = snapshot.routeName;
            } else {
                newRouteName = routeName;
            }
            if ((mask & 0x10) != 0) {
                routeIndex = snapshot.routeIndex;
            }
            if ((mask & 0x20) != 0) {
                routeCount = snapshot.routeCount;
            }
            // With bit 0x40 and stage CONNECTED the previous download rate is kept; with the bit
            // and any other stage it becomes 0; without the bit the argument is used.
            long download = (mask & 0x40) != 0 ? stage == VpnStage.CONNECTED ? snapshot.downloadBytesPerSecond : 0L : downloadBytesPerSecond;
            long upload = (mask & 0x80) != 0 ? stage == VpnStage.CONNECTED ? snapshot.uploadBytesPerSecond : 0L : uploadBytesPerSecond;
            boolean retry = false;
            int failed = (mask & 0x100) != 0 ? 0 : failedAttempts;
            int maxAttempts = (mask & 0x200) != 0 ? 0 : maxAutomaticAttempts;
            if ((mask & 0x400) == 0) {
                retry = retryScheduled;
            }
            Intrinsics.checkNotNullParameter(context, "context");
            snapshot = new VpnSnapshot(stage, newError, newRouteName, routeIndex, routeCount, download, upload, failed, maxAttempts, retry);
            // setPackage limits delivery to receivers in the app's own package.
            context.sendBroadcast(new Intent("ru.mitatro.app.STATE_CHANGED").setPackage(context.getPackageName())
                    .putExtra("stage", stage.name()).putExtra("error", newError).putExtra("route_name", newRouteName)
                    .putExtra("route_index", routeIndex).putExtra("route_count", routeCount).putExtra("download_bytes_per_second", download)
                    .putExtra("upload_bytes_per_second", upload).putExtra("failed_attempts", failed)
                    .putExtra("max_automatic_attempts", maxAttempts).putExtra("retry_scheduled", retry));
        }
    }

    public final synchronized void logMessage(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        // Newlines become spaces so each entry stays on one line, and the text is cut to 240
        // characters.
        messageLog.addLast(new VpnDiagnosticEvent(StringsKt.take(message.replace('\n', ' '), 240), System.currentTimeMillis()));
        // Adding a 25th entry drops the oldest, so the log holds at most 24 events.
        while (messageLog.size() > 24) {
            messageLog.removeFirst();
        }
    }
}
