package co.prisalor.utils;

/**
 * Callback with empty defaults; U is the success result type and T the error type.
 */
public abstract class ICallback<T, U> {
    public void onSuccess(U result) {}
    public void onError(T error) {}
}
