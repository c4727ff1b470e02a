package co.prisalor.app.ui.activities;

import android.net.Uri;

import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.config.AppConfig;

public class TransactionActivity extends BaseWebViewActivity {

    private static final String LOG_TAG = TransactionActivity.class.getSimpleName();

    @Override
    protected String buildUrl(){
        final String token = ServiceFactory.getZeusService().getProfile().getToken();
        return Uri.parse(AppConfig.getProperty("payment.transactions")).buildUpon()
                .appendQueryParameter("token", token)
                .build().toString();
    }
}
