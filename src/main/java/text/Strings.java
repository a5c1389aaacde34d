package text;

import kotlin.text.StringsKt;

/**
 * String comparisons and replacement the compiled code calls, handing on to Kotlin's StringsKt.
 */
public final class Strings {

    private Strings() {
    }

    public static String removeAll(String s, String part) {
        return StringsKt.replace(s, part, "", false);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return StringsKt.equals(a, b, true);
    }
}
