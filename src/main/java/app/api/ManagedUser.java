/*
 * Pairs an AccountInfo with a count of active devices, with equality over both fields.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

public final class ManagedUser {
    public final AccountInfo account;
    public final int activeDevices;

    public ManagedUser(AccountInfo account, int activeDevices) {
        this.account = account;
        this.activeDevices = activeDevices;
    }

    @Override
    public final String toString() {
        return "ManagedUser(account=" + this.account + ", activeDevices=" + this.activeDevices + ")";
    }

    @Override
    public final int hashCode() {
        // Folds the two fields with multiplier 31: an account hashing to 2 with 3 devices gives
        // 2*31+3 = 65. A null account makes this throw.
        return (this.account.hashCode() * 31) + Integer.hashCode(this.activeDevices);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManagedUser)) {
            return false;
        }
        ManagedUser managedUser = (ManagedUser) other;
        return Intrinsics.areEqual(this.account, managedUser.account) && this.activeDevices == managedUser.activeDevices;
    }
}
