package app.collections;

/**
 * One step of a data-class hashCode: adds a field's hash (0 for null) and multiplies.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /**
     * Int overflow wraps silently; a null value with result 3 and multiplier 31 gives 93.
     */
    public static int combine(String value, int result, int multiplier) {
        return ((value == null ? 0 : value.hashCode()) + result) * multiplier;
    }
}
