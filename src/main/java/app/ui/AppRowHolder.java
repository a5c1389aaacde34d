/*
 * Pairs the icon and label views of one app row, with value equality over both views.
 */
package app.ui;

import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

public final class AppRowHolder {
    public final ImageView icon;
    public final TextView label;

    public AppRowHolder(ImageView icon, TextView label) {
        this.icon = icon;
        this.label = label;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppRowHolder)) {
            return false;
        }
        AppRowHolder otherHolder = (AppRowHolder) other;
        if (!Intrinsics.areEqual(this.icon, otherHolder.icon)) {
            return false;
        }
        return Intrinsics.areEqual(this.label, otherHolder.label);
    }

    @Override
    public final int hashCode() {
        // Computed as the icon hash times 31 plus the label hash, which matches equals comparing
        // both views; both fields must be non-null here, even though Kotlin's areEqual in equals
        // accepts nulls.
        return this.label.hashCode() + (this.icon.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "AppRowHolder(icon=" + this.icon + ", label=" + this.label + ")";
    }
}
