package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an {@link IntRange}; the public hasNext field is cleared once the last element is taken.
 */
public final class IntProgressionIterator implements Iterator<Integer> {
    private final int last;
    private final int step;
    private int next;
    public boolean hasNext;

    public IntProgressionIterator(int first, int last, int step) {
        this.last = last;
        this.step = step;
        this.next = first;
        this.hasNext = step > 0 ? first <= last : first >= last;
    }

    public int nextInt() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        if (value == last) {
            hasNext = false;
        } else {
            next += step;
            hasNext = step > 0 ? next <= last : next >= last;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
