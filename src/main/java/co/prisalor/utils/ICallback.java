package co.prisalor.utils;

/**
 * Callback with empty defaults; T is the success result type and U the error type.
 */
public abstract class ICallback<T, U> {
    public void onSuccess(T result) {}
    public void onError(U error) {}
}
