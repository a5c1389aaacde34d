package app.ui;

import android.text.Editable;
import kotlin.text.StringsKt;
import android.text.TextWatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

/**
 * Narrows the adapter's app list each time the search text changes.
 */
public final class FilterTextWatcher implements TextWatcher {
    public final InstalledAppAdapter adapter;

    public FilterTextWatcher(InstalledAppAdapter installedAppAdapter) {
        this.adapter = installedAppAdapter;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable s) {
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence s, int i, int i2, int i3) {
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence s, int i, int i2, int i3) {
        String str;
        // Null text counts as an empty query.
        if (s != null) {
            str = s.toString();
        } else {
            str = null;
        }
        if (str == null) {
            str = "";
        }
        InstalledAppAdapter installedAppAdapter = this.adapter;
        // Trimmed and lower-cased with Locale.ROOT, so matching ignores case the same way on every
        // device locale.
        String lowerCase = StringsKt.trim(str).toString().toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        int length = lowerCase.length();
        List<InstalledApp> list = installedAppAdapter.allApps;
        // An empty query shows allApps itself. Otherwise a new list holds, in original order, the
        // apps whose label or package name contains the query. Example: "cam" matches label
        // "Camera" or package "com.example.cam".
        if (length != 0) {
            ArrayList<InstalledApp> filtered = new ArrayList<>();
            Iterator<InstalledApp> iterator = list.iterator();
            while (iterator.hasNext()) {
                InstalledApp app = iterator.next();
                String label = app.label.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(label, "toLowerCase(...)");
                if (!StringsKt.contains(label, lowerCase, false)) {
                    String packageName = app.packageName.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(packageName, "toLowerCase(...)");
                    if (!StringsKt.contains(packageName, lowerCase, false)) {
                        continue;
                    }
                }
                filtered.add(app);
            }
            list = filtered;
        }
        // The visible list is swapped whole, and the adapter then redraws every row.
        installedAppAdapter.visibleApps = list;
        installedAppAdapter.notifyDataSetChanged();
    }
}
