/*
 * Keeps the device's sign-in state: each server call takes the saved token, sends a JSON body
 * through apiClient, checks the answer and writes token, account or profile back into prefs as
 * secrets. Sign-in and registration end in saveSession, which checks and stores the profile before
 * it writes the token and account. loadAccount and loadProfile read the snapshots back and clear
 * the session when one fails to parse, and refreshAccount clears it on a 401 or 403 answer. Public
 * methods pass each caught throwable through sneakyThrow, so callers get the original checked
 * exception even though no throws clause names it.
 */
package app.api;

import android.app.Activity;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.collections.IntIterator;
import kotlin.Result;
import result.ResultUtils;
import text.StringUtils;
import app.update.UpdateManager;
import app.update.VpnUtilsKt;
import app.vpn.VpnProfile;

/**
 * Сессия доступа поверх [ApiClient]: вход, регистрация, управление аккаунтом и устройствами,
 * а также локально сохранённые токен, аккаунт и профиль.
 */
public final class AuthRepository {

    /**
     * Application context, used for the content resolver in getDeviceId and for building prefs.
     */
    public final Context context;
    /**
     * Single store for the "token", "account" and "profile" secrets and for the install id that
     * login and register send.
     */
    public final UpdateManager prefs;
    public final ApiClient sessionClient;

    /** Для запросов. */
    public final ApiClient apiClient;

    /**
     * Создаёт хранилище сессии поверх приватных настроек приложения.
     *
     * @param activity Контекст приложения для доступа к настройкам.[in].
     */
    public AuthRepository(Activity activity) {
        // Using the application context rather than the activity lets the repository outlive the
        // activity that created it.
        this.context = activity.getApplicationContext();

        Context applicationContext = context;
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");

        // sessionClient создаётся, но ни один метод этого класса его не вызывает; запросы идут
        // через apiClient и статические методы ApiClient.
        this.prefs = new UpdateManager(applicationContext, 1);
        this.sessionClient = new ApiClient();
        this.apiClient = new ApiClient();
    }

    /**
     * Сохранённый токен сессии или исключение, если в аккаунт ещё не входили.
     *
     * @return Токен сессии.
     */
    public String getToken() {
        // readSecret gives null when nothing is stored, and that case becomes an
        // IllegalArgumentException rather than a null token.
        String token = prefs.readSecret("token");

        if (token != null) return token;
        throw new IllegalArgumentException("сначала войдите в аккаунт");
    }

    /** Идентификатор устройства на основе Android ID. */
    public String getDeviceId() {
        // ANDROID_ID can be null, and that case falls through to the exception below.
        String raw = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID
        );

        String deviceId = null;

        if (raw != null) {
            String trimmed = StringsKt.trim(raw).toString();
            if (trimmed != null) {
                // Locale.ROOT keeps lowercasing independent of the device language, so the same
                // raw id always maps to the same string.
                String lowercase = trimmed.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowercase, "toLowerCase(...)");
                int length = lowercase.length();
                // Принимается только значение длиной от 8 до 128 символов.
                if (8 <= length && length < 129) {
                    deviceId = lowercase;
                }
            }
        }

        // A missing id and an id of the wrong length both end here with the same message.
        if (deviceId == null) throw new IllegalArgumentException("не удалось определить устройство");
        return deviceId;
    }

    /**
     * Входит в аккаунт и подключает устройство одним запросом.
     *
     * @param login Логин или почта аккаунта.
     * @param password Пароль.
     * @return Сессия с проверенным профилем.
     */
    public AuthSession login(String login, String password) {
        try {
            // Only the login is trimmed; the password goes out unchanged, so spaces inside it
            // count.
            String trimmedLogin = StringsKt.trim(login).toString();
            // The install id, device key and device id are collected before any network call, so a
            // device with no usable id fails here without contacting the server.
            String installId = prefs.getInstallId();
            String deviceKey = apiClient.getOrCreateDeviceKey();
            String deviceId = getDeviceId();

            // The device fields and the credentials travel in one body, so the server binds the
            // device in the same call that signs in.
            JSONObject request = ApiClient.Companion.buildDeviceInfo(
                    installId,
                    deviceKey,
                    deviceId
                )
                .put("identifier", trimmedLogin)
                .put("password", password);

            Intrinsics.checkNotNull(request);

            AuthResult result = apiClient.authenticate("/v1/auth/login", request);
            return saveSession(result);
        } catch (Throwable error) {
            // sneakyThrow itself throws; this throw statement only satisfies the compiler's need
            // for a value of exception type.
            throw sneakyThrow(error);
        }
    }

    /**
     * Сохраняет токен, аккаунт и принятый профиль из ответа сервера.
     *
     * @param result Ответ входа или регистрации.
     * @return Сессия с проверенным профилем.
     */
    public AuthSession saveSession(AuthResult result) throws JSONException {
        String envelope = result.profileEnvelope;
        VpnProfile profile;
        // A response with no envelope removes any earlier profile, so loadProfile will then return
        // null; apply() writes the change to disk in the background.
        if (envelope == null) {
            // Конверта нет: сохранённый профиль удаляется.
            ((SharedPreferences) prefs.getTarget()).edit().remove("profile").apply();
            profile = null;
        } else {
            // acceptProfile runs before the token and account are written, so a rejected profile
            // throws and leaves the previous session untouched.
            profile = acceptProfile(envelope);
        }

        // The token is written before the account, so if toJson fails the new token is already
        // stored next to the old account snapshot.
        prefs.storeSecret("token", result.accessToken);

        AccountInfo account = result.account;
        prefs.storeSecret(
            "account",
            account.toJson()
        );

        return new AuthSession(account, profile);
    }

    /** Загружает аккаунт с сервера; при отказе в доступе (401/403) сессия сбрасывается. */
    public AccountInfo refreshAccount() {
        try {
            AccountInfo result;
            try {
                // getToken runs inside the inner try, so a missing token throws
                // IllegalArgumentException, which is not an ApiException and does not clear the
                // session.
                var accountJson = apiClient.sendRequest(
                    "/v1/account/me", null, getToken(), "GET"
                ).getJSONObject("account");

                result = VpnUtilsKt.parseUserAccount(accountJson.toString());
            }
            catch (Exception error) {
                if (error instanceof ApiException) {
                    int code = ((ApiException) error).code;
                    // Only 401 and 403 drop the stored session; other codes, network and parse
                    // errors keep it and are just rethrown.
                    if (code == 401 || code == 403) prefs.clearSession();
                }
                throw error;
            }
            // The snapshot is replaced only after the server answer parsed as an account.
            prefs.storeSecret("account", result.toJson());

            return result;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Загружает список пользователей с числом их активных устройств. */
    public ArrayList<ManagedUser> listUsers() {
        try {
            String token = getToken();
            JSONArray usersJson = apiClient.sendRequest(
                "/v1/admin/users", null, token, "GET"
            ).getJSONArray("users");

            // The index range sets both the loop and, through collectionSizeOrDefault, the initial
            // capacity of the result list.
            IntRange indices = VpnUtilsKt.zeroUntil(usersJson.length());

            ArrayList<ManagedUser> result = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
            IntIterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                int index = iterator.nextInt();

                JSONObject userJson = usersJson.getJSONObject(index);
                Intrinsics.checkNotNullExpressionValue(userJson, "getJSONObject(...)");
                String userText = userJson.toString();
                Intrinsics.checkNotNullExpressionValue(userText, "toString(...)");

                // Each user entry is read with the same parser as the saved account snapshot, so
                // it must carry the same keys.
                AccountInfo account = VpnUtilsKt.parseUserAccount(userText);
                // Число активных устройств не может превышать лимит аккаунта.
                int activeDevices = userJson.getInt("activeDevices");
                // With maxDevices 2, counts 0, 1 and 2 pass, while -1 or 3 throws and aborts the
                // whole list, not just this entry.
                if (activeDevices < 0 || activeDevices > account.maxDevices) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                result.add(new ManagedUser(account, activeDevices));
            }

            return result;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Создаёт приглашение участника с неограниченным доступом на одно устройство.
     *
     * @return Код приглашения и момент его истечения.
     */
    public InviteInfo createInvite() {
        try {
            String token = getToken();
            // The invite settings are fixed here: a member role, unlimited access and one device,
            // with no caller input.
            JSONObject request =
                new JSONObject()
                    .put("role", "member")
                    .put("accessKind", "unlimited")
                    .put("maxDevices", 1);

            JSONObject response = apiClient.sendRequest(
                "/v1/admin/invites", request, token, "POST"
            );

            String inviteCode = response.getString("inviteCode");
            Intrinsics.checkNotNullExpressionValue(inviteCode, "getString(...)");
            // getLong throws JSONException when the key is absent, so a reply without an expiry
            // fails instead of giving a default.
            long expiresAt = response.getLong("expiresAt");

            return new InviteInfo(inviteCode, expiresAt);
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Загружает устройства аккаунта и проверяет их поля. */
    public ArrayList<DeviceInfo> listDevices() {
        try {
            String token = getToken();
            JSONArray devicesJson = apiClient.sendRequest(
                "/v1/account/devices", null, token, "GET"
            ).getJSONArray("devices");

            IntRange indices = VpnUtilsKt.zeroUntil(devicesJson.length());
            var result = new ArrayList<DeviceInfo>(CollectionsKt.collectionSizeOrDefault(indices, 10));

            IntIterator iterator = indices.iterator();
            while (iterator.hasNext()) {
                int index = iterator.nextInt();

                DeviceInfo device;
                JSONObject deviceJson = devicesJson.getJSONObject(index);
                Intrinsics.checkNotNullExpressionValue(deviceJson, "getJSONObject(...)");

                // Each getString or getLong throws JSONException if its key is missing, so one
                // incomplete entry fails the whole call.
                String id = deviceJson.getString("id");
                Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
                String model = deviceJson.getString("model");
                Intrinsics.checkNotNullExpressionValue(model, "getString(...)");
                String androidVersion = deviceJson.getString("androidVersion");
                Intrinsics.checkNotNullExpressionValue(androidVersion, "getString(...)");
                String appVersion = deviceJson.getString("appVersion");
                Intrinsics.checkNotNullExpressionValue(appVersion, "getString(...)");
                String status = deviceJson.getString("status");
                Intrinsics.checkNotNullExpressionValue(status, "getString(...)");
                long createdAt = deviceJson.getLong("createdAt");
                long lastSeenAt = deviceJson.getLong("lastSeenAt");
                boolean current = deviceJson.getBoolean("current");

                // The device is built before the checks below; a failed check throws before the
                // add, so no partly checked entry reaches the list.
                device =
                    new DeviceInfo(
                        id, model, androidVersion, appVersion, status, createdAt, lastSeenAt, current
                    );

                // isBlank rejects an empty or whitespace-only id as well as an empty one.
                if (StringUtils.isBlank(id)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                if (StringUtils.isBlank(model)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // The match is exact and case-sensitive: "active" passes, "Active" or "pending"
                // throws.
                if (!VpnUtilsKt.setOf(new String[]{"active", "revoked"}).contains(status)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }

                result.add(device);
            }

            return result;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Меняет пароль аккаунта и снимает с сохранённого аккаунта требование смены пароля.
     *
     * @param currentPassword Текущий пароль.
     * @param newPassword Новый пароль.
     * @return Обновлённый аккаунт.
     */
    public AccountInfo changePassword(String currentPassword, String newPassword) {
        try {
            Intrinsics.checkNotNullParameter(currentPassword, "currentPassword");
            // The token is read directly and checked with the same message getToken uses, before
            // the saved account is loaded.
            String token = prefs.readSecret("token");
            if (token == null) {
                throw new IllegalArgumentException("сначала войдите в аккаунт");
            }
            // loadAccount returns null both when nothing is saved and when a broken snapshot has
            // just cleared the session; either way the request is not sent.
            AccountInfo account = loadAccount();
            if (account == null) {
                throw new IllegalArgumentException("аккаунт не найден");
            }

            // The response body is ignored; only a normal return counts as success.
            apiClient.sendRequest(
                "/v1/account/password",
                new JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword),
                token,
                "POST"
            );

            // The update is made locally from the saved snapshot, not from the server, so other
            // fields that changed on the server stay stale until refreshAccount.
            AccountInfo updated = new AccountInfo(
                account.id, account.username, account.email, account.emailVerified, account.role,
                account.accessKind, account.accessExpiresAt, account.plan, account.maxDevices, account.status,
                false
            );
            prefs.storeSecret("account", updated.toJson());
            return updated;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /** Сохранённый аккаунт или null; повреждённый снимок сбрасывает сессию. */
    public AccountInfo loadAccount() {
        String saved = prefs.readSecret("account");
        Object account = null;
        if (saved == null) {
            return null;
        }
        Object parsed;
        try {
            // Any throwable from parsing is wrapped in a Result.Failure, and the check below sends
            // that case to clearSession and a null return.
            parsed = VpnUtilsKt.parseUserAccount(saved);
        } catch (Throwable error) {
            parsed = new Result.Failure(error);
        }
        if (ResultUtils.exceptionOrNull(parsed) == null) {
            account = parsed;
        } else {
            // A snapshot that fails to parse removes the whole session, token included, not only
            // the account.
            prefs.clearSession();
        }
        return (AccountInfo) account;
    }

    /** Сохранённый профиль или null; повреждённый конверт сбрасывает сессию. */
    public VpnProfile loadProfile() {
        String saved = prefs.readSecret("profile");
        Object profile = null;
        if (saved == null) {
            return null;
        }
        // Ключ проверки профиля не задан.
        if (StringUtils.isBlank("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEv64s71qGwYs4kN2TO6yT7FuKsMUPCIhyI94x+bZDz+TtdZL8uqOu9XL2i8g8fh4jNfydYSE82RUI1GSRTFqZpg==")) {
            return null;
        }
        Object parsed;
        try {
            // Any throwable while parsing the stored envelope is wrapped the same way, and in that
            // case the whole session is cleared and null is returned.
            parsed = VpnUtilsKt.parseSignedProfile(saved);
        } catch (Throwable error) {
            parsed = new Result.Failure(error);
        }
        if (ResultUtils.exceptionOrNull(parsed) == null) {
            profile = parsed;
        } else {
            prefs.clearSession();
        }
        return (VpnProfile) profile;
    }

    /**
     * Регистрирует аккаунт и подключает устройство одним запросом.
     *
     * @param username Логин.
     * @param email Почта.
     * @param verificationCode Код подтверждения почты.
     * @param password Пароль.
     * @param inviteCode Код приглашения; пустой не отправляется.
     * @return Сессия с проверенным профилем.
     */
    public AuthSession register(String username, String email, String verificationCode, String password, String inviteCode) {
        try {
            Intrinsics.checkNotNullParameter(verificationCode, "verificationCode");
            Intrinsics.checkNotNullParameter(inviteCode, "inviteCode");
            // Username, email, code and invite are trimmed; the password is sent exactly as typed.
            String trimmedUsername = StringsKt.trim(username).toString();
            String trimmedEmail = StringsKt.trim(email).toString();
            String trimmedCode = StringsKt.trim(verificationCode).toString();
            String trimmedInvite = StringsKt.trim(inviteCode).toString();
            String installId = prefs.getInstallId();
            String deviceKey = apiClient.getOrCreateDeviceKey();
            String deviceId = getDeviceId();

            JSONObject request = ApiClient.Companion.buildDeviceInfo(installId, deviceKey, deviceId)
                .put("username", trimmedUsername)
                .put("email", trimmedEmail)
                .put("verificationCode", trimmedCode)
                .put("password", password);
            // Because the invite was trimmed first, a whitespace-only code is also left out of the
            // body.
            if (!StringUtils.isBlank(trimmedInvite)) {
                request.put("inviteCode", trimmedInvite);
            }

            Intrinsics.checkNotNull(request);

            // Registration stores its session through saveSession exactly as login does.
            return saveSession(apiClient.authenticate("/v1/auth/register", request));
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Запрашивает код подтверждения для регистрации.
     *
     * @param email Почта, на которую отправляется код.
     */
    public void requestRegistrationCode(String email) {
        try {
            String trimmedEmail = StringsKt.trim(email).toString();
            // A null token sends the request without a session, since the user has no account yet.
            apiClient.sendRequest(
                "/v1/auth/registration-code", new JSONObject().put("email", trimmedEmail), null, "POST"
            );
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Подтверждает сброс пароля кодом из письма.
     *
     * @param email Почта аккаунта.
     * @param verificationCode Код подтверждения.
     * @param newPassword Новый пароль.
     */
    public void confirmPasswordReset(String email, String verificationCode, String newPassword) {
        try {
            String trimmedEmail = StringsKt.trim(email).toString();
            String trimmedCode = StringsKt.trim(verificationCode).toString();
            // Also sent without a token, because the user cannot sign in before the reset.
            apiClient.sendRequest(
                "/v1/auth/password-reset/confirm",
                new JSONObject()
                    .put("email", trimmedEmail)
                    .put("verificationCode", trimmedCode)
                    .put("newPassword", newPassword),
                null,
                "POST"
            );
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Привязывает к аккаунту новую почту и сохраняет обновлённый аккаунт.
     *
     * @param email Новая почта.
     * @param verificationCode Код подтверждения.
     * @return Обновлённый аккаунт.
     */
    public AccountInfo changeEmail(String email, String verificationCode) {
        try {
            String token = getToken();
            String trimmedEmail = StringsKt.trim(email).toString();
            String trimmedCode = StringsKt.trim(verificationCode).toString();

            // Unlike changePassword, the stored snapshot is replaced with the account the server
            // returns, so the email and its verification flag come from the server.
            String accountJson = apiClient.sendRequest(
                "/v1/account/email",
                new JSONObject().put("email", trimmedEmail).put("verificationCode", trimmedCode),
                token,
                "POST"
            ).getJSONObject("account").toString();
            Intrinsics.checkNotNullExpressionValue(accountJson, "toString(...)");

            AccountInfo account = VpnUtilsKt.parseUserAccount(accountJson);
            prefs.storeSecret("account", account.toJson());
            return account;
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Проверяет конверт профиля и сохраняет его; отклоняет просроченный профиль и профиль
     * старше уже сохранённого с тем же идентификатором.
     *
     * @param envelope Подписанный конверт профиля.
     * @return Принятый профиль.
     */
    public VpnProfile acceptProfile(String envelope) {
        if (StringUtils.isBlank("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEv64s71qGwYs4kN2TO6yT7FuKsMUPCIhyI94x+bZDz+TtdZL8uqOu9XL2i8g8fh4jNfydYSE82RUI1GSRTFqZpg==")) {
            throw new IllegalArgumentException("ключ профиля VPN ещё не настроен");
        }
        // The envelope is parsed before the expiry and version checks, so a malformed one throws
        // here and nothing is stored.
        VpnProfile profile = VpnUtilsKt.parseSignedProfile(envelope);
        if (!VpnProfile.isActive(profile)) {
            throw new IllegalArgumentException("сервер вернул просроченный профиль");
        }
        // loadProfile may clear the session and return null if the stored envelope is corrupt, and
        // then any active profile is accepted.
        VpnProfile saved = loadProfile();
        // With a saved version of 5 and the same profileId, version 4 is rejected while 5 or 6 is
        // accepted; a different profileId is accepted at any version.
        if (saved != null && profile.profileId.equals(saved.profileId) && profile.version < saved.version) {
            throw new IllegalArgumentException("сервер вернул устаревший профиль");
        }
        // The raw envelope is stored, not the parsed profile, so loadProfile parses it again on
        // every read.
        prefs.storeSecret("profile", envelope);
        return profile;
    }

    /** Пробрасывает проверяемое исключение без объявления в сигнатуре метода. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is rethrown as-is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
