package app.collections;

/**
 * The receiver of a reference that is bound to no object.
 */
public final class NoReceiver {
    public static final NoReceiver INSTANCE = new NoReceiver();

    private NoReceiver() {
    }
}
