/*
 * Shows the payment page in a web view and hands mailto links to an email app. Each page load is
 * timed and enqueued as an analytics responsiveness event. The page URL is built from the
 * profile's primary number, token and email, and the device's Google account name is used when the
 * profile has no email.
 */
package co.prisalor.app.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.config.AppConfig;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.medusa.MedusaAnalyticsTracker;
import co.prisalor.medusa.events.ResponsivenessEvent;
import co.prisalor.utils.PhoneNumber;
import co.prisalor.utils.UserInfoHelper;
import co.prisalor.zeus.UserProfile;

/**
 * An activity that uses webview to deal with billing issues.
 */
public class PaymentActivity extends BaseWebViewActivity {

  private static final String LOG_TAG = PaymentActivity.class.getName();
  /**
   * Read from config once, when the class loads. Every built URL starts from this base.
   */
  private static final String PAYMENT_URL = AppConfig.getProperty("payment.url");

  @Override
  protected void onCreateActivity(Bundle savedInstanceState) {
    super.onCreateActivity(savedInstanceState);

    WebView webView = (WebView) this.findViewById(R.id.webView);
    webView.setWebViewClient(new WiccaWebViewClient() {
      // onPageStarted and onPageFinished share this field, so a finish is timed from the most
      // recent start.
      long startTime;

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        startTime = System.nanoTime();
        super.onPageStarted(view, url, favicon);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        // Integer division by one million gives whole milliseconds, so 250,400,000 ns becomes 250
        // ms.
        long endTime = (System.nanoTime() - startTime)/1000000L; //ns -> milis
        WiccaLogger.debug(LOG_TAG, "Time taken for page load: {}", endTime);
        ResponsivenessEvent responsivenessEvent =
          new ResponsivenessEvent("payment_flow_options_load_time", endTime);
        MedusaAnalyticsTracker.getInstance().enqueueEvent(responsivenessEvent);
        super.onPageFinished(view, url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A mailto link opens through ACTION_SENDTO and is never loaded in the page. Returning
        // false lets the web view load every other URL itself.
        if (MailTo.isMailTo(url)) {
          Intent intent = new Intent(Intent.ACTION_SENDTO);
          intent.setData(Uri.parse(url));
          startActivity(intent);
          return true;
        }
        return false;
      }
    });
    webView.setWebChromeClient(new WiccaWebChromeClient());
  }

  @Override
  protected void onPause() {
    // The session is cleared on every pause, before the base class runs its own pause work.
    ServiceFactory.getKuberService().clearSession();
    super.onPause();
  }

  private static String buildPaymentUrl(PhoneNumber numberToBeVerified, String accountEmail, String token) {
    // Adds the country code with a leading "+", the national number and the token as query
    // parameters, which Uri.Builder encodes. The email is appended only when non-empty, so a null
    // or "" email leaves just those three.
    Uri.Builder builder = Uri.parse(PAYMENT_URL).buildUpon();
    builder.appendQueryParameter("country_code", "+"+numberToBeVerified.getCountryCode()).
      appendQueryParameter("mobile_number", numberToBeVerified.getNationalNumber()).
      appendQueryParameter("token", token);
    if(!TextUtils.isEmpty(accountEmail)) {
      builder.appendQueryParameter("email", accountEmail);
    }
    final String url = builder.build().toString();
    // the built url carries the token, so only the base url is logged
    WiccaLogger.debug(LOG_TAG, "Built payment url for {}", PAYMENT_URL);
    return url;
  }

  @Override
  protected String getUrl() {
    UserProfile userProfile = ServiceFactory.getZeusService().getProfile();
    PhoneNumber numberToBeVerified = userProfile.getPrimaryNumber();
    String token = userProfile.getToken();
    String accountEmail = userProfile.getEmail();
    // If the profile has no email, the device's Google account name is used instead. If that is
    // empty too, buildPaymentUrl leaves the email parameter out.
    if(accountEmail == null || accountEmail.isEmpty()) {
      accountEmail = UserInfoHelper.getGoogleAccountName();
    }
    return buildPaymentUrl(numberToBeVerified, accountEmail, token);
  }
}
