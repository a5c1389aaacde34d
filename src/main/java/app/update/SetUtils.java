package app.update;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Read-only copies and joining the compiled code calls, handing on to Kotlin's CollectionsKt.
 */
public final class SetUtils {

    private SetUtils() {
    }

    public static <T> Iterable<T> toIterable(Iterable<T> items) {
        return items;
    }

    /** Kotlin's joinToString; a null prefix, postfix or transform takes Kotlin's default. */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix,
            CharSequence postfix, Function1 transform, int defaults) {
        return CollectionsKt.joinToString(items, separator, prefix == null ? "" : prefix,
                postfix == null ? "" : postfix, -1, "...", transform);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    public static <T> List<T> copyList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }
}
