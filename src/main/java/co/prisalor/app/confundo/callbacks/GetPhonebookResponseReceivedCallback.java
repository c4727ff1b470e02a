package co.prisalor.app.confundo.callbacks;

import co.prisalor.utils.NumberMapping;

import java.util.List;

/**
 * Callback interface to get contacts mapping from server
 */

public interface GetPhonebookResponseReceivedCallback extends IConfundoCallback {
    /**
     * The list may be empty when the phonebook packet carries no mappings.
     */
    void onPhonebookResponse(List<NumberMapping> phonebookNumberMappings, int responseCode);
}
