/*
 * Callback that hands a caller a status code and the reverse number mappings.
 */
package co.prisalor.app.confundo.callbacks;

import co.prisalor.utils.ReverseNumberMappings;

public interface GetLocalMappingsResponseReceivedCallBack extends IConfundoCallback {
    void onLocalMappingsResponse(int status, ReverseNumberMappings reverseNumberMappings);
}
