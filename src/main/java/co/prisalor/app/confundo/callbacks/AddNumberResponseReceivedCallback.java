package co.prisalor.app.confundo.callbacks;

import co.prisalor.utils.NumberMapping;

/**
 * Callback interface to get number mapping response from server.
 */

public interface AddNumberResponseReceivedCallback extends IConfundoCallback {
    /**
     * Delivers the mapping from the server together with the response code.
     */
    void onAddNumberResponse(NumberMapping numberMapping, int responseCode);
}
