/*
 * Shows FAQ pages in a WebView with JavaScript enabled and an extended user agent, loading the
 * address returned by getFaqUrl, which subclasses may override. Navigating to the contact-us
 * address, or choosing the contact-us menu action, ends the activity with RESULT_OK. Back presses
 * walk the WebView history before leaving the screen.
 */
package co.prisalor.app.ui.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.prisalor.R;
import co.prisalor.config.AppConfig;

public class FaqActivity extends BaseWebViewActivity {

    /**
     * Matched as a prefix, so any link that starts with this address, with further path or query
     * after it, also triggers closing.
     */
    private static final String CONTACT_US_URL = "http://support.calling-app.example/contact-us";
    private static final String USER_AGENT = "CallingApp/1.0";

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_webview_with_progress);
        setUpViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        // The token is appended to the WebView's default user agent rather than replacing it.
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + USER_AGENT);

        // Returning true keeps the WebView from loading the contact-us page itself; returning
        // false lets every other link load in place.
        webView.setWebViewClient(new WiccaWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                if (url.startsWith(CONTACT_US_URL)) {
                    closeWithResult();
                    result = true;
                }
                return result;
            }
        });
        webView.setWebChromeClient(new WiccaWebChromeClient());
        // getFaqUrl is called here after setup, so an override in a subclass decides which page
        // opens.
        webView.loadUrl(getFaqUrl());
    }

    /**
     * Reads the faq.url property from AppConfig.
     */
    protected String getFaqUrl() {
        return AppConfig.getProperty("faq.url");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_faq, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handledEvent;

        switch (item.getItemId()) {
            case R.id.action_contact_us:
                closeWithResult();
                handledEvent = true;
                break;

            default:
                handledEvent = super.onOptionsItemSelected(item);
                break;
        }

        return handledEvent;
    }

    /**
     * Once the page history is empty, the normal back behaviour runs and RESULT_OK is not set.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * RESULT_OK marks that the user chose contact-us, which sets this exit apart from a plain back
     * exit.
     */
    private void closeWithResult() {
        setResult(RESULT_OK);
        finish();
    }
}
