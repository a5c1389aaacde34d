package app.collections;

/**
 * One step of a data-class hashCode: adds a field's hash (0 for null) and multiplies.
 */
public final class HashUtils {

    private HashUtils() {
    }

    public static int combine(String s, int result, int m) {
        return ((s == null ? 0 : s.hashCode()) + result) * m;
    }
}
