package co.prisalor.utils;

/**
 * A simple completion event interface
 */

public interface ICompletion {

    /**
     * Called with the result ofter completion
     * @param result the result generated from completion
     */
    public void onComplete(boolean result);
}
