package result;

/**
 * Reads an outcome that is either a plain value or a {@link Failure}.
 */
public final class ResultUtils {

    private ResultUtils() {
    }

    /** The exception of a Failure; null for any other value, null included. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}
