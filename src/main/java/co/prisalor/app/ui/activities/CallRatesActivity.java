/*
 * Shows the call rates page in a web view, the way the transactions page is shown: the configured
 * payment.call_rates URL with the user's token, so the page shows the user's own prices.
 */
package co.prisalor.app.ui.activities;

import android.net.Uri;

import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.config.AppConfig;

public class CallRatesActivity extends BaseWebViewActivity {

    @Override
    protected String getUrl() {
        final String token = ServiceFactory.getZeusService().getProfile().getToken();
        return Uri.parse(AppConfig.getProperty("payment.call_rates")).buildUpon()
                .appendQueryParameter("token", token)
                .build().toString();
    }
}
