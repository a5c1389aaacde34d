package app.ui;

import android.widget.ImageView;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the icon and label views for one row.
 */
public final class AppRowHolder {
    public final ImageView icon;
    public final TextView label;

    public AppRowHolder(ImageView imageView, TextView textView) {
        this.icon = imageView;
        this.label = textView;
    }

    /**
     * Equality compares the held views, so two holders are equal only when they hold equal views.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppRowHolder)) {
            return false;
        }
        AppRowHolder appRowHolder = (AppRowHolder) other;
        if (!Intrinsics.areEqual(this.icon, appRowHolder.icon)) {
            return false;
        }
        return Intrinsics.areEqual(this.label, appRowHolder.label);
    }

    @Override
    public final int hashCode() {
        // Combines both fields as icon*31 + label, the usual 31-multiplier hash.
        return this.label.hashCode() + (this.icon.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "AppRowHolder(icon=" + this.icon + ", label=" + this.label + ")";
    }
}
