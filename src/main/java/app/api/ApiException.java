package app.api;

import kotlin.jvm.internal.Intrinsics;

/**
 * Ошибка ответа сервера вместе с HTTP-кодом.
 */
public final class ApiException extends Exception {

    public final int code;

    /**
     * Отказ сервера; текст берётся из ответа, код позволяет понять тип ошибки
     *
     * @param message Текст ошибки из ответа сервера.[in].
     * @param code HTTP-код ответа.[in].
     */
    public ApiException(String message, int code) {
        // Проверка message идёт после вызова super, так как вызов конструктора родителя должен
        // быть первым.
        super(message);

        Intrinsics.checkNotNullParameter(message, "message");
        // Код 401 или 403 в refreshAccount приводит к сбросу сессии.
        this.code = code;
    }
}
