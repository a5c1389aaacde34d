package app.ui;

import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.LinkedHashSet;

import app.collections.CollectionArrays;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import ru.mitatro.app.MainActivity;
import ru.mitatro.app.R;

/**
 * Action that rewrites the split-tunnelling counter. The set is read at each refresh, so later
 * additions and removals are reflected.
 */
public final class SplitTunnelCountUpdater extends FunctionReferenceImpl implements Function0 {
    public final TextView countView;
    public final MainActivity activity;
    public final LinkedHashSet selected;

    public SplitTunnelCountUpdater(TextView textView, MainActivity mainActivity, LinkedHashSet linkedHashSet) {
        super(0, CollectionArrays.class, "updateCount",
                "showSplitTunneling$updateCount(Landroid/widget/TextView;Lru/mitatro/app/MainActivity;Ljava/util/Set;)V",
                0);
        this.countView = textView;
        this.activity = mainActivity;
        this.selected = linkedHashSet;
    }

    @Override
    public final Object invoke() {
        TextView textView = this.countView;
        DateTimeFormatter dateTimeFormatter = MainActivity.DATE_FORMATTER;
        // Example: with 3 selected apps, split_tunneling_count is formatted with the value 3.
        String string = this.activity.getString(R.string.split_tunneling_count, Integer.valueOf(this.selected.size()));
        textView.setText(string);
        return Unit.INSTANCE;
    }
}
