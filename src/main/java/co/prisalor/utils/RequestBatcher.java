/*
 * Hands out consecutive copies of a list's items, each at most the batch size, until every index
 * present at construction has been returned. getNextBatch advances the shared _processedIndex, and
 * hasMore compares it with the fixed _lastIndex.
 */
package co.prisalor.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestBatcher<T> {

    private final int _batchSize;
    private final List<T> _list;
    private final int _lastIndex;

    private int _processedIndex = -1;

    public RequestBatcher(List<T> list, int batchSize) {
        _batchSize = batchSize;
        if (list == null) {
            throw new IllegalArgumentException("list cannot be null");
        }
        _list = list;
        _lastIndex = list.size() - 1;
    }

    public List<T> getNextBatch() {
        // remaining is the number of items not yet returned; with 5 items and batch size 2, the
        // batches cover indices 0-1, 2-3 and 4, and then the method returns null.
        int remaining = _lastIndex - _processedIndex;
        if (remaining <= 0) {
            return null;
        }
        int currentBatchSize = Math.min(remaining, _batchSize);

        // list sublist is exclusive on end
        int startIndex = _processedIndex + 1;
        int endIndex = startIndex + currentBatchSize;
        _processedIndex = endIndex - 1;

        List<T> retval = null;
        synchronized (_list) {
            retval = _list.subList(startIndex, endIndex);
            // The copy no longer shares storage with the source list.
            retval = Collections.synchronizedList(new ArrayList<T>(retval));
        }
        return retval;
    }

    public boolean hasMore() {
        return (_lastIndex - _processedIndex) > 0;
    }

}
