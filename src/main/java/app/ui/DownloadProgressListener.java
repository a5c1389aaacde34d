/*
 * One-argument callback with two modes picked by action. Code 0 forwards an integer progress value
 * to the UI thread as a VpnConnectTask with code 7. Any other code maps a ResolveInfo to an
 * InstalledApp. It returns null when the ResolveInfo lacks activity info or application info, or
 * belongs to this app's own package.
 */
package app.ui;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import text.StringUtils;
import app.vpn.runtime.VpnConnectTask;
import ru.mitatro.app.MainActivity;

public final class DownloadProgressListener implements Function1 {
    /**
     * 0 selects the progress mode, and every other value selects the ResolveInfo mapping.
     */
    public final int action;
    public final MainActivity activity;

    public DownloadProgressListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // value must be an Integer. It is handed to VpnConnectTask with code 7 on the UI
                // thread, and Unit is returned straight away.
                int progress = (Integer) value;
                activity.runOnUiThread(new VpnConnectTask(activity, progress, 7));
                return Unit.INSTANCE;
            default:
                // value must be a ResolveInfo. Its activityInfo is null for results that are not
                // activities, and those map to null.
                ResolveInfo resolveInfo = (ResolveInfo) value;
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (activityInfo == null) {
                    return null;
                }
                ApplicationInfo applicationInfo = activityInfo.applicationInfo;
                if (applicationInfo != null) {
                    String packageName = applicationInfo.packageName;
                    // Entries from this app's own package are skipped, so the list never contains
                    // the app itself.
                    if (!Intrinsics.areEqual(packageName, activity.getPackageName())) {
                        String label = applicationInfo.loadLabel(activity.getPackageManager()).toString();
                        // A blank label is replaced by the package name, so an app labelled with
                        // only spaces shows its package name instead.
                        if (StringUtils.isBlank(label)) {
                            label = packageName;
                        }
                        Intrinsics.checkNotNullExpressionValue(label, "ifBlank(...)");
                        // packageName must be non-null here. A null one throws before the icon is
                        // loaded.
                        Intrinsics.checkNotNull(packageName);
                        Drawable icon = applicationInfo.loadIcon(activity.getPackageManager());
                        Intrinsics.checkNotNullExpressionValue(icon, "loadIcon(...)");
                        return new InstalledApp(label, packageName, icon);
                    }
                    return null;
                }
                return null;
        }
    }
}
