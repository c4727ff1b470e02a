package co.prisalor.utils.event;

import co.prisalor.utils.threading.ExecutorUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Event class implementing Observer pattern. Event can have multiple observers that will get notified upon firing the
 * event.<br>
 * Fire the event by running {@link #fire(Object)} method. Register observer to the event with {@link #addHandler(EventHandler)}
 * method. De-register with {@link #removeHandler(EventHandler)}.
 * <p/>
 * Event can be fired on the thread same as fire call (default) or by given {@link ExecutorService}.<br>
 * Constructors with {@link ExecutorService} configure firing to this executor.<br>
 * See {@link #Event(String, ExecutorService)}<br>
 *
 * @param <T>
 */
public class Event<T> {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String UNDERSCORE = "_";
	private static final String ANDROID = "android";
	private final List<EventHandler<T>> handlers;
	protected boolean fireOnAppThread = false;
	protected ExecutorService executor;

	@SuppressWarnings({"UnusedDeclaration"})
	public Event() {
		// A synchronized list lets add and remove run from any thread while dispatch holds the
		// same lock.
		handlers = Collections.synchronizedList(new ArrayList<EventHandler<T>>());
	}

	public Event(String name) {
		handlers = Collections.synchronizedList(new ArrayList<EventHandler<T>>());
	}

	/**
	 * Create event with given executor service.<br>
	 * Events fired with this constructor will be consumed by the given {@link ExecutorService} with
	 * consumers on the other thread
	 *
	 * @param executor
	 * 		{@link ExecutorService}
	 */
	@SuppressWarnings({"UnusedDeclaration"})
	public Event(String name, ExecutorService executor) {
		this(name);
		this.executor = executor;
	}


	/**
	 * Fires the event, by notifying all subscribed {@link EventHandler}s.
	 * <p/>
	 * Without an executor the handlers are notified on the same thread, or on the app thread if
	 * {@code fireOnAppThread} is set; otherwise the notification is submitted to the executor.
	 *
	 * @param value
	 */
	public void fire(final T value) {
		if (executor == null) {
			// Without an executor, fireOnAppThread moves delivery to the app scheduler. Otherwise
			// handlers run on the caller's thread before fire returns.
			if (fireOnAppThread) {
				ExecutorUtils.runOnAppScheduler(createDispatchTask(value));
			} else {
				dispatch(value);
			}
		} else {
			// With an executor, fire returns at once and handlers run later on the executor's
			// thread.
			Runnable task = createDispatchTask(value);
			ExecutorUtils.submitTask(executor, task);
		}
	}

	private Runnable createDispatchTask(final T value) {
		return new Runnable() {
			@Override
			public void run() {
				dispatchFromExecutor(value);
			}
		};
	}

	final void dispatchFromExecutor(Object value) {
		dispatch((T) value);
	}

	private void dispatch(T value) {
		// The lock is held for the whole loop, so add and remove on other threads wait until every
		// handler has run. A handler that adds or removes a handler on this same event during
		// dispatch changes the list while it is being iterated, which ArrayList rejects.
		synchronized (handlers) {
			for (EventHandler<T> handler : handlers) {
				handler.onEvent(value);
			}
		}
	}

	/**
	 * Add event handler to the list of subscribers to this event.
	 *
	 * @param handler
	 */
	public void addHandler(EventHandler<T> handler) {
		// Rejected up front so dispatch never calls onEvent on null.
		if (handler == null) {
			throw new IllegalArgumentException("Handler cannot be null");
		}
		handlers.add(handler);
	}

	/**
	 * Remove handler from subscription list
	 *
	 * @param handler
	 */
	public void removeHandler(EventHandler<T> handler) {
		// Removes only the first equal entry, so a handler added twice stays subscribed once.
		handlers.remove(handler);
	}
}
