/*
 * Filters the installed-app list as the search text changes. Each change trims and lowercases the
 * text and keeps the apps whose lowercased label or package name contains it. The result becomes
 * the adapter's visibleApps and the adapter is told to redraw. The other two watcher callbacks do
 * nothing.
 */
package app.ui;

import android.text.Editable;
import kotlin.text.StringsKt;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class FilterTextWatcher implements TextWatcher {
    public final InstalledAppAdapter adapter;

    public FilterTextWatcher(InstalledAppAdapter adapter) {
        this.adapter = adapter;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        String text;
        if (s != null) {
            text = s.toString();
        } else {
            text = null;
        }
        // A null CharSequence is treated as empty text, which shows the full list.
        if (text == null) {
            text = "";
        }
        InstalledAppAdapter adapter = this.adapter;
        // Locale.ROOT keeps case folding independent of the device language. For example, "  Maps
        // " becomes "maps".
        String query = StringsKt.trim(text).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(query, "toLowerCase(...)");
        List<InstalledApp> apps = adapter.allApps;
        // An empty query hands over allApps itself rather than a copy, so no filtering is done.
        if (query.length() != 0) {
            ArrayList<InstalledApp> filtered = new ArrayList<>();
            Iterator<InstalledApp> iterator = apps.iterator();
            while (iterator.hasNext()) {
                InstalledApp app = iterator.next();
                String label = app.label.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(label, "toLowerCase(...)");
                // The label is checked first. The package name is lowercased and checked only when
                // the label does not match.
                if (!StringsKt.contains(label, query, false)) {
                    String packageName = app.packageName.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(packageName, "toLowerCase(...)");
                    if (!StringsKt.contains(packageName, query, false)) {
                        continue;
                    }
                }
                filtered.add(app);
            }
            apps = filtered;
        }
        adapter.visibleApps = apps;
        adapter.notifyDataSetChanged();
    }
}
