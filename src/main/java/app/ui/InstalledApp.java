/*
 * Immutable value that describes one installed app by display label, package name and icon, with
 * equality over all three fields.
 */
package app.ui;

import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

public final class InstalledApp {

    public final Drawable icon;

    public final String label;

    public final String packageName;

    public InstalledApp(String label, String packageName, Drawable icon) {
        this.label = label;
        this.packageName = packageName;
        this.icon = icon;
    }
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InstalledApp)) return false;
        InstalledApp that = (InstalledApp) other;
        // Intrinsics.areEqual tolerates nulls, so equals copes with null fields, whereas hashCode
        // below calls hashCode on each field directly and needs all three non-null.
        if (!Intrinsics.areEqual(label, that.label)) return false;
        if (!Intrinsics.areEqual(packageName, that.packageName)) return false;
        return Intrinsics.areEqual(icon, that.icon);
    }

    @Override
    public final int hashCode() {
        // For field hashes a, b and c the result is (a*31 + b)*31 + c, covering the same three
        // fields that equals compares.
        int h = label.hashCode();
        h = h * 31 + packageName.hashCode();
        return h * 31 + icon.hashCode();
    }

    @Override
    public final String toString() {
        return "InstalledApp(label=" + label + ", packageName=" + packageName + ", icon=" + icon + ')';
    }
}
