/*
 * Feeds installed apps into a list widget, one row per app showing its icon and label. Rows are
 * read from visibleApps, which starts as the full list. The selected-packages set belongs to the
 * caller and is only read here: a row shows as activated when its package is in that set. Each
 * recycled row view keeps an AppRowHolder in its tag, so its child views are looked up once per
 * view rather than on every bind.
 */
package app.ui;

import android.view.LayoutInflater;
import kotlin.collections.CollectionsKt;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.List;

import kotlin.jvm.functions.Function0;
import ru.mitatro.app.R;

public final class InstalledAppAdapter extends BaseAdapter {
    public final List allApps;
    public final LayoutInflater inflater;
    public final LinkedHashSet selectedPackages;
    public final Function0 onSelectionChanged;
    public List visibleApps;
    @Override // android.widget.Adapter
    public final int getCount() {
        return this.visibleApps.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int position) {
        return this.visibleApps.get(position);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int position) {
        // The package name's hash serves as the item id, so an app keeps the same id wherever it
        // sits in visibleApps.
        return ((InstalledApp) this.visibleApps.get(position)).packageName.hashCode();
    }

    @Override // android.widget.Adapter
    public final View getView(int position, View view, ViewGroup parent) {
        AppRowHolder holder;
        // A null view means no recycled row is available, so a new one is inflated; otherwise the
        // passed view is reused as is.
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_split_tunnel_app, parent, false);
        }
        Object tag = view.getTag();
        if (tag instanceof AppRowHolder) {
            holder = (AppRowHolder) tag;
        } else {
            holder = null;
        }
        if (holder == null) {
            holder = new AppRowHolder(
                    (ImageView) view.findViewById(R.id.splitAppIcon),
                    (TextView) view.findViewById(R.id.splitAppLabel));
            view.setTag(holder);
        }
        InstalledApp app = (InstalledApp) this.visibleApps.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.label.setText(app.label);
        // The activated state is set on every bind because a recycled view may still carry the
        // state of the app it showed before.
        view.setActivated(this.selectedPackages.contains(app.packageName));
        return view;
    }

    public InstalledAppAdapter(LayoutInflater inflater, List apps, LinkedHashSet selectedPackages, Function0 onSelectionChanged) {
        this.inflater = inflater;
        this.selectedPackages = selectedPackages;
        this.onSelectionChanged = onSelectionChanged;
        // allApps is built with toList from the passed list, and visibleApps starts out pointing
        // at that same list.
        this.allApps = CollectionsKt.toList(apps);
        this.visibleApps = this.allApps;
    }
}
