package result;

import kotlin.Result;

/**
 * Reads an outcome that is either a plain value or a {@link Result.Failure}.
 */
public final class ResultUtils {

    private ResultUtils() {
    }

    /** The exception of a Failure; null for any other value, null included. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }
}
