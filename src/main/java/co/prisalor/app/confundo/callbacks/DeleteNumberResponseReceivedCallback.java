package co.prisalor.app.confundo.callbacks;

/**
 * Callback interface to get delete number mapping response from server.
 */

public interface DeleteNumberResponseReceivedCallback extends IConfundoCallback {
    /**
     * Only the response code is delivered; a delete carries no payload back.
     */
    void onDeleteNumberResponse(int responseCode);
}
