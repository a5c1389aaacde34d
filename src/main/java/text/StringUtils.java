package text;

import kotlin.text.StringsKt;

/**
 * The string helpers the compiled code calls, handing on to Kotlin's StringsKt (Kotlin's notion of
 * whitespace, not String.trim()'s).
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static CharSequence trim(CharSequence s) {
        return StringsKt.trim(s);
    }

    public static boolean isBlank(CharSequence s) {
        return StringsKt.isBlank(s);
    }

    public static boolean containsChar(CharSequence s, char c) {
        return StringsKt.contains(s, c, false);
    }

    public static boolean contains(String s, String part) {
        return StringsKt.contains(s, part, false);
    }

    public static boolean containsIgnoreCase(String s, String part) {
        return StringsKt.contains(s, part, true);
    }

    public static String truncate(String s, int maxLength) {
        return StringsKt.take(s, maxLength);
    }

    /** A transport or probe path: an absolute path, starting with "/". */
    public static boolean isValidPath(String path) {
        return path.startsWith("/");
    }
}
