/*
 * Reload step for the admin user list, packaged as a no-argument Kotlin function reference. It
 * holds the list, spinner, empty-text and summary views plus the activity. Each invoke starts a
 * fresh DeviceListTask on the activity executor and hands it all of them.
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

public final class AdminUserPanel extends FunctionReferenceImpl implements Function0 {
    public final ProgressBar progressBar;
    public final TextView emptyView;
    public final MainActivity activity;
    public final TextView summaryView;
    public final LinearLayout listView;

    public AdminUserPanel(LinearLayout listView, ProgressBar progressBar, TextView emptyView, TextView summaryView, MainActivity activity) {
        // Arity 0 matches Function0. The owner class, name and signature describe the reference
        // itself and are not read by invoke.
        super(0, CollectionArrays.class, "refresh",
                "showOwnerPanel$refresh(Landroid/widget/ProgressBar;Landroid/widget/TextView;Lru/mitatro/app/MainActivity;Landroid/widget/TextView;Landroid/widget/LinearLayout;)V",
                0);
        this.progressBar = progressBar;
        this.emptyView = emptyView;
        this.activity = activity;
        this.summaryView = summaryView;
        this.listView = listView;
    }

    @Override
    public final Object invoke() {
        // The spinner shows and the empty text hides before loading starts on the activity
        // executor.
        this.progressBar.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        this.activity.executor.execute(new DeviceListTask(this.listView, this.progressBar, this.summaryView, this.emptyView, this.activity));
        // Unit is returned because Function0 callers expect a value.
        return Unit.INSTANCE;
    }
}
