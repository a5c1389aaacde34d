package app.api;

import kotlin.jvm.internal.Intrinsics;

/**
 * Ответ аутентификации: токен сессии, аккаунт и подписанный конверт профиля.
 * Конверт хранится в сыром виде для проверки подписи и сохранения.
 */
public final class AuthResult {

    public final String accessToken;
    public final AccountInfo account;
    public final String profileEnvelope;

    /**
     * Ответ входа/регистрации; несёт токен сессии, аккаунт и подписанный конверт VPN-профиля
     *
     * @param accessToken Токен сессии для последующих запросов к API.[in].
     * @param account Аккаунт, с которым создана сессия.[in].
     * @param profileEnvelope Подписанный конверт VPN-профиля; может быть null.[in].
     */
    public AuthResult(String accessToken, AccountInfo account, String profileEnvelope) {

        // Аргументы не проверяются, но hashCode требует непустых accessToken и account.
        this.accessToken = accessToken;
        this.account = account;
        this.profileEnvelope = profileEnvelope;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AuthResult)) {
            return false;
        }
        AuthResult other = (AuthResult) o;

        if (!Intrinsics.areEqual(this.accessToken, other.accessToken)) return false;
        if (!Intrinsics.areEqual(this.account, other.account)) return false;
        if (!Intrinsics.areEqual(this.profileEnvelope, other.profileEnvelope)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // accessToken и account разыменовываются без проверки; null допустим только у
        // profileEnvelope.
        int result = this.accessToken.hashCode() * 31;
        result = (this.account.hashCode() + result) * 31;

        return result + (this.profileEnvelope == null ? 0 : this.profileEnvelope.hashCode());
    }

    @Override
    public String toString() {
        // В строку попадает токен сессии целиком.
        var result = "AuthResult(accessToken=" + accessToken + ", " +
            "account=" + account + ", " +
            "profileEnvelope=" + profileEnvelope + ")";

        return result;
    }
}
