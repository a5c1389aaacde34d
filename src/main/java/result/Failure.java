package result;

/**
 * A failed outcome: the value a task hands on in place of its result when it throws.
 */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        return "Failure(" + this.exception + ")";
    }
}
