/*
 * The web view client of the app's web screens: links load inside the web view.
 */
package co.prisalor.app.ui.activities;

import android.webkit.WebViewClient;

public class WiccaWebViewClient extends WebViewClient {
}
