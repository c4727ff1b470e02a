/*
 * The chrome client of the app's web screens.
 */
package co.prisalor.app.ui.activities;

import android.webkit.WebChromeClient;

public class WiccaWebChromeClient extends WebChromeClient {
}
