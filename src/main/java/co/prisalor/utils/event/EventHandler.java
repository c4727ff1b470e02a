package co.prisalor.utils.event;

/**
 * Interface for implementing event handlers
 *
 * @param <T>
 * 		Type of handler parameter
 */
public interface EventHandler<T> {
	/**
	 * Runs on whichever thread the event delivers on, which may not be the thread that called
	 * fire.
	 */
	void onEvent(T value);
}
