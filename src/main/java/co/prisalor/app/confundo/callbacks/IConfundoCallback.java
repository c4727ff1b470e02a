package co.prisalor.app.confundo.callbacks;

/**
 * Callback interface for Confundo listener.
 */

public interface IConfundoCallback {
}
