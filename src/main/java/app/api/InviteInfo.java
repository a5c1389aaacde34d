/*
 * Holds an invite code and its expiry value, compared by both fields. The constructor accepts a
 * null code, but hashCode calls code.hashCode(), so hashing needs a non-null code; equals compares
 * code null-safely.
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;

public final class InviteInfo {
    public final String code;
    public final long expiresAt;

    public InviteInfo(String code, long expiresAt) {
        this.code = code;
        this.expiresAt = expiresAt;
    }

    @Override
    public final String toString() {
        return "InviteInfo(code=" + this.code + ", expiresAt=" + this.expiresAt + ")";
    }

    @Override
    public final int hashCode() {
        return (this.code.hashCode() * 31) + Long.hashCode(this.expiresAt);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof InviteInfo)) {
            return false;
        }
        InviteInfo inviteInfo = (InviteInfo) other;
        return Intrinsics.areEqual(this.code, inviteInfo.code) && this.expiresAt == inviteInfo.expiresAt;
    }
}
