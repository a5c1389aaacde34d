package app.collections;

/**
 * A mutable boolean shared between listeners (Kotlin's Ref.BooleanRef).
 */
public final class FlagState {
    public boolean value;
}
