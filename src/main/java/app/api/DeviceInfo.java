/*
 * Immutable record for one entry of the account's device list, holding text fields, two long
 * timestamps and a flag for the device making the request. equals, hashCode and toString cover all
 * eight fields in declaration order. The constructor checks nothing: AuthRepository.listDevices
 * builds each instance first and only afterwards rejects a blank id or model and any status other
 * than "active" or "revoked".
 */
package app.api;

import kotlin.jvm.internal.Intrinsics;
import app.collections.HashUtils;

/**
 * Устройство аккаунта в списке устройств.
 */
public final class DeviceInfo {

    /**
     * Must not be null, because hashCode calls id.hashCode() directly, even though the constructor
     * does not check it.
     */
    public final String id;
    public final String model;
    public final String androidVersion;
    public final String appVersion;
    /**
     * listDevices accepts only "active" or "revoked" here; the record itself stores any string.
     */
    public final String status;
    /**
     * Both timestamps come from getLong on the server JSON and are stored as received.
     */
    public final long createdAt;
    public final long lastSeenAt;
    /**
     * Comes from the server's "current" field rather than being worked out on the device.
     */
    public final boolean current;

    /**
     * Устройство в списке; current помечает устройство, с которого сделан запрос
     *
     * @param id Идентификатор устройства.[in].
     * @param model Модель устройства.[in].
     * @param androidVersion Версия Android.[in].
     * @param appVersion Версия приложения.[in].
     * @param status Статус устройства.[in].
     * @param createdAt Момент подключения устройства.[in].
     * @param lastSeenAt Момент последней активности устройства.[in].
     * @param current Признак текущего устройства.[in].
     */
    public DeviceInfo(
        String id, String model, String androidVersion, String appVersion, String status, long createdAt, long lastSeenAt, boolean current
    ) {
        this.id = id;
        this.model = model;
        this.androidVersion = androidVersion;
        this.appVersion = appVersion;
        this.status = status;
        this.createdAt = createdAt;
        this.lastSeenAt = lastSeenAt;
        this.current = current;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo other = (DeviceInfo) o;

        // areEqual is null-safe, so two entries with null in the same field count as equal on it.
        if (!Intrinsics.areEqual(this.id, other.id)) return false;
        if (!Intrinsics.areEqual(this.model, other.model)) return false;
        if (!Intrinsics.areEqual(this.androidVersion, other.androidVersion)) return false;
        if (!Intrinsics.areEqual(this.appVersion, other.appVersion)) return false;
        if (!Intrinsics.areEqual(this.status, other.status)) return false;
        if (this.createdAt != other.createdAt) return false;
        if (this.lastSeenAt != other.lastSeenAt) return false;
        if (this.current != other.current) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Fields are added and the sum multiplied by 31, in the order equals uses, so equal
        // devices hash alike.
        int result = this.id.hashCode() * 31;
        result = HashUtils.combine(this.model, result, 31);
        result = HashUtils.combine(this.androidVersion, result, 31);
        result = HashUtils.combine(this.appVersion, result, 31);
        result = HashUtils.combine(this.status, result, 31);
        // Long.hashCode folds the high and low 32 bits with XOR, so a createdAt of 5 adds 5.
        result = (Long.hashCode(this.createdAt) + result) * 31;
        result = (Long.hashCode(this.lastSeenAt) + result) * 31;

        // The flag is added last without the final multiply: 1231 when current, 1237 otherwise.
        return Boolean.hashCode(this.current) + result;
    }

    @Override
    public String toString() {
        // Timestamps print as raw numbers and null strings as the text "null".
        var result = "DeviceInfo(id=" + id + ", " +
            "model=" + model + ", " +
            "androidVersion=" + androidVersion + ", " +
            "appVersion=" + appVersion + ", " +
            "status=" + status + ", " +
            "createdAt=" + createdAt + ", " +
            "lastSeenAt=" + lastSeenAt + ", " +
            "current=" + current + ")";

        return result;
    }
}
