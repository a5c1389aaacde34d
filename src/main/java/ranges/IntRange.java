package ranges;

/**
 * The integers from start to end inclusive, counting by step (Kotlin's IntRange); empty when end
 * falls below start.
 */
public class IntRange implements Iterable<Integer> {
    public static final IntRange EMPTY = new IntRange(1, 0, 1);

    public final int start;
    public final int end;
    public final int step;

    public IntRange(int start, int endInclusive, int step) {
        this.start = start;
        this.end = endInclusive;
        this.step = step;
    }

    public boolean isEmpty() {
        return step > 0 ? start > end : start < end;
    }

    @Override
    public IntProgressionIterator iterator() {
        return new IntProgressionIterator(start, end, step);
    }

    @Override
    public String toString() {
        return start + ".." + end;
    }
}
