package app.api;

import kotlin.jvm.internal.Intrinsics;
import app.vpn.VpnProfile;

/**
 * Сессия после входа: аккаунт и проверенный профиль.
 * Если сервер не вернул конверт профиля, [profile] равен `null`.
 */
public final class AuthSession {

    public final AccountInfo account;
    public final VpnProfile profile;

    /**
     * Результат входа с уже проверенным профилем
     *
     * @param account Аккаунт, с которым создана сессия.[in].
     * @param profile Проверенный профиль или null.[in].
     */
    public AuthSession(AccountInfo account, VpnProfile profile) {
        // account не проверяется, но hashCode разыменовывает его без проверки.
        this.account = account;
        this.profile = profile;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthSession)) {
            return false;
        }
        AuthSession other = (AuthSession) o;

        if (!Intrinsics.areEqual(this.account, other.account)) return false;
        if (!Intrinsics.areEqual(this.profile, other.profile)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = this.account.hashCode() * 31;

        // profile равен null, если сервер не прислал конверт, и даёт вклад 0.
        return result + (this.profile == null ? 0 : this.profile.hashCode());
    }

    @Override
    public String toString() {
        var result = "AuthSession(account=" + account + ", " + "profile=" + profile + ")";

        return result;
    }
}
