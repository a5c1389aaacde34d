package text;

import kotlin.text.StringsKt;

/**
 * String tests the compiled code calls: Kotlin's notion of a blank string, and a path check.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    /** A transport or probe path: an absolute path, starting with "/". */
    public static boolean isValidPath(String path) {
        return path.startsWith("/");
    }
}
