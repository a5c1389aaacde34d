package text;

import kotlin.text.StringsKt;

/**
 * String tests used across the app: Kotlin's notion of a blank string, and a path check.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** A transport or probe path: an absolute path, starting with "/". */
    public static boolean isValidPath(String path) {
        // A null path throws NullPointerException; an empty path is refused.
        return path.startsWith("/");
    }
}
