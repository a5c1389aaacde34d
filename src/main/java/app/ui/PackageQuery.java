/*
 * Builds PackageManager resolve flags with no bits set, for queries that take the flags object
 * form.
 */
package app.ui;

import android.content.pm.PackageManager;

public abstract class PackageQuery {
    public static PackageManager.ResolveInfoFlags defaultResolveFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }
}
