/*
 * Wraps a device-list refresh as a no-argument Kotlin function so it can be passed around and
 * invoked later. Each invoke shows the progress bar and hides the status line. It then queues a
 * BackgroundTask on the activity's executor with the same layout, progress bar, status view and
 * activity.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.collections.CollectionArrays;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import ru.mitatro.app.MainActivity;

public final class DeviceRefreshAction extends FunctionReferenceImpl implements Function0 {

    public final ProgressBar progressBar;
    public final TextView statusView;
    public final MainActivity activity;
    public final LinearLayout layout;
    @Override
    public final Object invoke() {
        progressBar.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
        activity.executor.execute(new BackgroundTask(layout, progressBar, statusView, activity));
        return Unit.INSTANCE;
    }

    public DeviceRefreshAction(LinearLayout layout, ProgressBar progressBar, TextView statusView, MainActivity activity) {
        // The super call records arity 0 plus the owner class, name and JVM signature of the
        // referenced function, which FunctionReferenceImpl keeps as metadata; invoke does not use
        // them.
        super(0, CollectionArrays.class, "refreshDevices", "showAccountDevices$refreshDevices(Landroid/widget/ProgressBar;Landroid/widget/TextView;Lru/mitatro/app/MainActivity;Landroid/widget/LinearLayout;)V", 0);
        this.progressBar = progressBar;
        this.statusView = statusView;
        this.activity = activity;
        this.layout = layout;
    }




}
