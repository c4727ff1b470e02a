/*
 * Opens the auto-recharge amount page in a web view. getUrl starts from the configured
 * payment.change_autotopup URL and adds the user's guid and token as query parameters, and the
 * base web-view activity loads the result in the payment layout. When the page is left, onPause
 * asks the Kuber service to fetch credit again, so changes made on the page can reach the service.
 */
package co.prisalor.app.ui.activities;

import android.net.Uri;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.zeus.ZeusService;
import co.prisalor.config.AppConfig;

public class AutoRechargeSelectionActivity extends BaseWebViewActivity {
    private static final String LOG_TAG =
            AutoRechargeSelectionActivity.class.getSimpleName();

    @Override
    protected String getUrl() {

        ZeusService zeusService
                = ServiceFactory.getZeusService();

        String guid = zeusService.getProfile().getGuid();
        String token = zeusService.getProfile().getToken();

        Uri.Builder autoRechargeUrlBuilder
                = Uri.parse(AppConfig.getProperty("payment.change_autotopup"))
                    .buildUpon();

        // Uri.Builder encodes each value and adds it after any query already present in the
        // configured URL.
        autoRechargeUrlBuilder
                .appendQueryParameter("guid", guid);

        autoRechargeUrlBuilder
                .appendQueryParameter("token", token);

        return autoRechargeUrlBuilder.toString();
    }

    @Override
    protected void onPause() {

        // Runs before super.onPause, so the fetch is requested as soon as the page starts to leave
        // the foreground.
        ServiceFactory
                .getKuberService()
                    .fetchInitialCredit();

        super.onPause();
    }

    @Override
    protected int getLayoutResId() {

        return R.layout.activity_payment;
    }
}
