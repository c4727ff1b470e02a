/*
 * Base of the screens that show a web page. onCreateActivity sets the layout getLayoutResId names,
 * sets up its web view, and loads getUrl when a subclass gives one; subclasses that load their own
 * page (or set their own layout) do so after calling super.
 */
package co.prisalor.app.ui.activities;

import android.os.Bundle;
import android.webkit.WebView;

import co.prisalor.R;

public abstract class BaseWebViewActivity extends BaseActivity {

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(getLayoutResId());
        setUpViews();

        String url = getUrl();
        if (url != null) {
            ((WebView) findViewById(R.id.webView)).loadUrl(url);
        }
    }

    protected int getLayoutResId() {
        return R.layout.activity_webview_with_progress;
    }

    /**
     * The page to load, or null when the subclass loads its own.
     */
    protected String getUrl() {
        return null;
    }

    /**
     * Keeps the page's links inside the web view. Runs again after a subclass sets its own layout.
     */
    protected void setUpViews() {
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WiccaWebViewClient());
        webView.setWebChromeClient(new WiccaWebChromeClient());
    }
}
