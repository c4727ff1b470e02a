package co.prisalor.app.activecall.contracts;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Similar to base class that provides an API for a class to be registered as a one or more listeners
 * to a service. CopyOnWriteArraySet is used for storing listeners as it provides thread-safe
 * insertion and removal operations.
 */
public abstract class AbstractListener<LISTENER>
{
    protected final Set<LISTENER> listeners = new CopyOnWriteArraySet<>();

    /**
     * Adding the same listener twice keeps one entry, so it is notified once.
     */
    public void addListener(LISTENER listener)
    {
        this.listeners.add(listener);
    }

    public void removeListener(LISTENER listener)
    {
        this.listeners.remove(listener);
    }
}
