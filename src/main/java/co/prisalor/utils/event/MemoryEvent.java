/*
 * Remembers the last result fired and replays it to each handler added afterwards, before
 * registering that handler with Event.
 */
package co.prisalor.utils.event;

import co.prisalor.utils.threading.ExecutorUtils;

public class MemoryEvent<T> extends Event<T> {
    private T _lastResult;
    public MemoryEvent(String name) {
        super(name);
    }

    @Override
    public void fire(T result) {
        _lastResult = result;
        super.fire(result);
    }

    @Override
    public void addHandler( EventHandler<T> handler) {
        // Firing null clears the stored result, so handlers added after that get no replay.
        if (_lastResult != null) {
            final EventHandler<T> handlerDelegate = handler;
            final T lastResult = _lastResult;
            // replays the result current at registration
            Runnable dispatchMessageRunnable = () -> handlerDelegate.onEvent(lastResult);

            // The replay goes to the app scheduler if fireOnAppThread is set, otherwise through
            // executor if one exists, otherwise it runs inline on the caller's thread.
            if (fireOnAppThread == true) {
                ExecutorUtils.runOnAppScheduler(dispatchMessageRunnable);
            } else if ( executor != null) {
                ExecutorUtils.submitTask(executor, dispatchMessageRunnable);
            } else {
                dispatchMessageRunnable.run();
            }
        }
        super.addHandler(handler);
    }

}
