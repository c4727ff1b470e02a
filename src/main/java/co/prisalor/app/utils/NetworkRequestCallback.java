/*
 * Reports a request's outcome exactly once. The first of complete, timeOut or fail moves status
 * off ongoing and calls onSuccess or onError; later calls find a final status and are ignored. The
 * methods are synchronized so that a timeout and a response arriving on different threads cannot
 * both fire. The handlers run while holding the lock.
 */
package co.prisalor.app.utils;

import co.prisalor.utils.ICallback;

public abstract class NetworkRequestCallback<T> extends ICallback<T, RequestStatus> {
    private RequestStatus status = RequestStatus.ongoing;

    public synchronized void complete(final T complete) {
        if (status == RequestStatus.ongoing) {
            status = RequestStatus.completed;
            onSuccess(complete);
        }
    }

    public synchronized void timeOut() {
        if (status == RequestStatus.ongoing) {
            status = RequestStatus.timed_out;
            onError(status);
        }
    }

    public synchronized void fail() {
        if (status == RequestStatus.ongoing) {
            status = RequestStatus.failed;
            onError(status);
        }
    }
}
