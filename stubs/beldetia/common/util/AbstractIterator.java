// Stand-in for the maker's utility of the same name.
package beldetia.common.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator whose elements come from {@link #computeNext()}, which calls {@link #endOfData()}
 * when there are no more.
 *
 * @param <T> the element type
 */
public abstract class AbstractIterator<T> implements Iterator<T> {

    private boolean done;
    private boolean ready;
    private T next;

    /**
     * @return the next element, or the value of {@link #endOfData()} at the end
     */
    protected abstract T computeNext();

    /**
     * Marks the end of the elements.
     *
     * @return null, to be returned by computeNext
     */
    protected final T endOfData() {
        done = true;
        return null;
    }

    @Override
    public boolean hasNext() {
        if (!ready && !done) {
            next = computeNext();
            ready = !done;
        }
        return ready;
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return next;
    }
}
