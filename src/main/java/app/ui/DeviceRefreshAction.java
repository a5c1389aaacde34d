package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;

import app.collections.CollectionArrays;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import ru.mitatro.app.MainActivity;

/**
 * Reloads the device list: shows the spinner, hides the old status and starts a BackgroundTask on
 * the activity's executor.
 */
public final class DeviceRefreshAction extends FunctionReferenceImpl implements Function0 {

    public final ProgressBar progressBar;
    public final TextView statusView;
    public final MainActivity activity;
    public final LinearLayout layout;
    @Override
    public final Object invoke() {
        DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
        // Visibility is changed before the work is queued, so the spinner shows even if the task
        // finishes fast; execute must be called on the UI thread.
        progressBar.setVisibility(View.VISIBLE);
        statusView.setVisibility(View.GONE);
        MainActivity mainActivity = activity;
        LinearLayout linearLayout = layout;
        mainActivity.executor.execute(new BackgroundTask(linearLayout, progressBar, statusView, mainActivity));
        return Unit.INSTANCE;
    }

    public DeviceRefreshAction(LinearLayout linearLayout, ProgressBar progressBar, TextView textView, MainActivity mainActivity) {
        // Reference metadata (arity 0, owner, name, signature) identifies this action in equality
        // checks and does not affect what execute runs.
        super(0, CollectionArrays.class, "refreshDevices", "showAccountDevices$refreshDevices(Landroid/widget/ProgressBar;Landroid/widget/TextView;Lru/mitatro/app/MainActivity;Landroid/widget/LinearLayout;)V", 0);
        this.progressBar = progressBar;
        this.statusView = textView;
        this.activity = mainActivity;
        this.layout = linearLayout;
    }




}
