/*
 * No-argument callback that writes the number of selected split-tunneling entries into a text
 * view. It holds the set itself rather than a count, so each invoke reads the current size. For
 * example, three entries format split_tunneling_count with 3.
 */
package app.ui;

import android.widget.TextView;

import java.util.LinkedHashSet;

import app.collections.CollectionArrays;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

public final class SplitTunnelCountUpdater extends FunctionReferenceImpl implements Function0 {
    public final TextView countView;
    public final MainActivity activity;
    public final LinkedHashSet selected;

    public SplitTunnelCountUpdater(TextView countView, MainActivity activity, LinkedHashSet selected) {
        // Arity 0 matches Function0. The reference metadata is not read by invoke.
        super(0, CollectionArrays.class, "updateCount",
                "showSplitTunneling$updateCount(Landroid/widget/TextView;Lru/mitatro/app/MainActivity;Ljava/util/Set;)V",
                0);
        this.countView = countView;
        this.activity = activity;
        this.selected = selected;
    }

    @Override
    public final Object invoke() {
        this.countView.setText(this.activity.getString(R.string.split_tunneling_count, Integer.valueOf(this.selected.size())));
        return Unit.INSTANCE;
    }
}
