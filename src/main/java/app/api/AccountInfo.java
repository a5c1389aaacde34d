/*
 * Immutable account record built from server JSON or from a saved snapshot, with eleven fields
 * compared, hashed and printed in the same fixed order. The constructor rejects a null id or
 * username, and every other reference field may be null. toJson is the only serializer here, and
 * AuthRepository stores its string under "account" after sign-in, refresh, a password change and
 * an email change.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import app.collections.HashUtils;

/**
 * Аккаунт, полученный с сервера.
 *
 * Снимок из [toJson] сохраняется в настройках и восстанавливается через
 * [VpnUtilsKt.parseUserAccount], поэтому оба метода работают с одним форматом.
 */
public final class AccountInfo {

    public final String id;
    public final String username;

    /** Привязанная почта; может отсутствовать (null). */
    public final String email;
    public final boolean emailVerified;
    public final String role;
    public final String accessKind;
    /**
     * Boxed so that a missing expiry can be null, and toJson writes that case as an explicit JSON
     * null, just as it does for email.
     */
    public final Long accessExpiresAt;
    public final String plan;
    /**
     * AuthRepository.listUsers compares a user's activeDevices with this limit, so with maxDevices
     * 1 a count of 2 makes the whole listing fail.
     */
    public final int maxDevices;
    public final String status;
    /**
     * After the server accepts a new password, AuthRepository.changePassword copies the local
     * account with this flag set to false and keeps every other field.
     */
    public final boolean mustChangePassword;

    public AccountInfo(
        String id, String username, String email, boolean emailVerified, String role,
        String accessKind, Long accessExpiresAt, String plan, int maxDevices, String status,
        boolean mustChangePassword
    ) {
        // Only these two references are checked, and hashCode depends on it because it calls
        // id.hashCode() with no null guard.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(username, "username");

        this.id = id;
        this.username = username;
        this.email = email;
        this.emailVerified = emailVerified;
        this.role = role;
        this.accessKind = accessKind;
        this.accessExpiresAt = accessExpiresAt;
        this.plan = plan;
        this.maxDevices = maxDevices;
        this.status = status;
        this.mustChangePassword = mustChangePassword;
    }

    /** Снимок аккаунта в JSON для сохранения в настройках. */
    public String toJson() throws JSONException {
        // On Android's org.json, put with a null value removes the key, so a null role,
        // accessKind, plan or status is left out of the output, while email and accessExpiresAt
        // keep their key with JSON null.
        var result = new JSONObject()
            .put("id", id)
            .put("username", username)
            // Отсутствующая почта записывается как JSON null, ключ при этом сохраняется.
            .put("email", (email == null) ? JSONObject.NULL : email)
            .put("emailVerified", emailVerified)
            .put("role", role)
            .put("accessKind", accessKind)
            .put("accessExpiresAt", (accessExpiresAt == null) ? JSONObject.NULL : accessExpiresAt)
            .put("plan", plan)
            .put("maxDevices", maxDevices)
            .put("status", status)
            .put("mustChangePassword", mustChangePassword);

        // The compact form without whitespace is what gets stored as the snapshot string.
        return result.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AccountInfo)) {
            return false;
        }
        AccountInfo other = (AccountInfo) o;

        // areEqual is null-safe, so two accounts that both have a null email or a null expiry are
        // equal on that field.
        if (!Intrinsics.areEqual(this.id, other.id)) return false;
        if (!Intrinsics.areEqual(this.username, other.username)) return false;
        if (!Intrinsics.areEqual(this.email, other.email)) return false;
        if (this.emailVerified != other.emailVerified) return false;
        if (!Intrinsics.areEqual(this.role, other.role)) return false;
        if (!Intrinsics.areEqual(this.accessKind, other.accessKind)) return false;
        if (!Intrinsics.areEqual(this.accessExpiresAt, other.accessExpiresAt)) return false;
        if (!Intrinsics.areEqual(this.plan, other.plan)) return false;
        if (this.maxDevices != other.maxDevices) return false;
        if (!Intrinsics.areEqual(this.status, other.status)) return false;
        if (this.mustChangePassword != other.mustChangePassword) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Each field is added to the running value, and the sum is multiplied by 31, in the same
        // order as equals, so equal accounts get equal hashes; a null email or expiry adds 0.
        int result = this.id.hashCode() * 31;
        result = HashUtils.combine(this.username, result, 31);
        result = (result + (this.email == null ? 0 : this.email.hashCode())) * 31;
        result = (Boolean.hashCode(this.emailVerified) + result) * 31;
        result = HashUtils.combine(this.role, result, 31);
        result = HashUtils.combine(this.accessKind, result, 31);
        result = (result + (this.accessExpiresAt != null ? this.accessExpiresAt.hashCode() : 0)) * 31;
        result = HashUtils.combine(this.plan, result, 31);
        result = (Integer.hashCode(this.maxDevices) + result) * 31;
        result = HashUtils.combine(this.status, result, 31);

        // The last field is added without the final multiply; Boolean.hashCode gives 1231 for true
        // and 1237 for false.
        return Boolean.hashCode(this.mustChangePassword) + result;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null".
        var result = "AccountInfo(id=" + id + ", " +
            "username=" + username + ", " +
            "email=" + email + ", " +
            "emailVerified=" + emailVerified + ", " +
            "role=" + role + ", " +
            "accessKind=" + accessKind + ", " +
            "accessExpiresAt=" + accessExpiresAt + ", " +
            "plan=" + plan + ", " +
            "maxDevices=" + maxDevices + ", " +
            "status=" + status + ", " +
            "mustChangePassword=" + mustChangePassword + ")";

        return result;
    }
}
