package result;

/**
 * The value of a task that succeeds with nothing to hand on.
 */
public final class Success {
    public static final Success INSTANCE = new Success();

    private Success() {
    }

    @Override
    public String toString() {
        return "Success";
    }
}
