/*
 * An immutable value that holds a VPN error's title, message and advice text. Equality, hashing
 * and the string form all use all three fields.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;
import app.collections.HashUtils;

public final class VpnErrorPresentation {

    public final String advice;
    public final String message;
    public final String title;

    public VpnErrorPresentation(String title, String message, String advice) {
        this.title = title;
        this.message = message;
        this.advice = advice;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VpnErrorPresentation)) {
            return false;
        }
        VpnErrorPresentation that = (VpnErrorPresentation) other;
        // Equality compares the three fields with null-aware checks.
        return Intrinsics.areEqual(this.title, that.title) && Intrinsics.areEqual(this.message, that.message) && Intrinsics.areEqual(this.advice, that.advice);
    }

    @Override
    public final int hashCode() {
        // hashCode calls hashCode on title and advice directly, so both must be non-null. The
        // message is folded in through HashUtils.combine with the running value and multiplier 31.
        int titleHash = this.title.hashCode() * 31;
        return this.advice.hashCode() + HashUtils.combine(this.message, titleHash, 31);
    }

    @Override
    public final String toString() {
        // The output has the form VpnErrorPresentation(title=..., message=..., advice=...), with
        // each field in declared order.
        StringBuilder builder = new StringBuilder("VpnErrorPresentation(title=");
        builder.append(this.title);
        builder.append(", message=");
        builder.append(this.message);
        builder.append(", advice=");
        builder.append(this.advice);
        builder.append(")");
        return builder.toString();
    }
}
