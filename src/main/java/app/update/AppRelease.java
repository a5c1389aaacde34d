/*
 * Describes one app release: version code and name, download URL, optional checksum and notes,
 * size in bytes and a mandatory flag. equals and hashCode cover all seven fields in constructor
 * order, so two releases match only when every field does.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;
import app.collections.HashUtils;

public final class AppRelease {
    public final String apkUrl;
    public final boolean mandatory;
    public final String notes;
    public final String sha256;
    public final long sizeBytes;
    public final int versionCode;
    public final String versionName;

    /**
     * Only versionName and apkUrl are required non-null; sha256 and notes may be null and are
     * hashed through HashUtils.combine.
     */
    public AppRelease(int versionCode, String versionName, String apkUrl, String sha256, long sizeBytes, String notes, boolean mandatory) {
        Intrinsics.checkNotNullParameter(versionName, "versionName");
        Intrinsics.checkNotNullParameter(apkUrl, "apkUrl");
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkUrl = apkUrl;
        this.sha256 = sha256;
        this.sizeBytes = sizeBytes;
        this.notes = notes;
        this.mandatory = mandatory;
    }

    @Override
    public final String toString() {
        return "AppRelease(versionCode=" + this.versionCode + ", versionName=" + this.versionName + ", apkUrl=" + this.apkUrl + ", sha256=" + this.sha256 + ", sizeBytes=" + this.sizeBytes + ", notes=" + this.notes + ", mandatory=" + this.mandatory + ")";
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the order equals compares them. The last step adds mandatory's
        // Boolean hash (1231 for true, 1237 for false) with no further multiply by 31.
        int result = Integer.hashCode(this.versionCode) * 31;
        result = HashUtils.combine(this.versionName, result, 31);
        result = HashUtils.combine(this.apkUrl, result, 31);
        result = HashUtils.combine(this.sha256, result, 31);
        // A primitive long cannot be null, so sizeBytes is added directly through Long.hashCode
        // and then multiplied by 31.
        result = (Long.hashCode(this.sizeBytes) + result) * 31;
        result = HashUtils.combine(this.notes, result, 31);
        return Boolean.hashCode(this.mandatory) + result;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AppRelease)) {
            return false;
        }
        AppRelease appRelease = (AppRelease) other;
        // Nullable fields are compared through Intrinsics.areEqual, so two releases that both have
        // a null sha256 or null notes still match on those fields.
        return this.versionCode == appRelease.versionCode && Intrinsics.areEqual(this.versionName, appRelease.versionName) && Intrinsics.areEqual(this.apkUrl, appRelease.apkUrl) && Intrinsics.areEqual(this.sha256, appRelease.sha256) && this.sizeBytes == appRelease.sizeBytes && Intrinsics.areEqual(this.notes, appRelease.notes) && this.mandatory == appRelease.mandatory;
    }
}
