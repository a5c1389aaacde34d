package app.update;

import kotlin.collections.CollectionsKt;

/**
 * Collection sizing the compiled code calls, handing on to Kotlin's CollectionsKt.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** The size of a Collection, or 10 for any other Iterable (a capacity guess). */
    public static int sizeOrDefault(Iterable<?> items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
