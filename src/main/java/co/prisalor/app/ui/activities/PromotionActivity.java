package co.prisalor.app.ui.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import co.prisalor.R;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.modules.ErrorStatesManager;
import co.prisalor.app.utils.AnalyticsTracker;
import co.prisalor.logging.WiccaLogger;
import co.prisalor.pontus.FacebookParameters;
import co.prisalor.pontus.PontusParameters;
import co.prisalor.pontus.PontusUtils;
import co.prisalor.utils.UIUtils;
import co.prisalor.utils.threading.ExecutorUtils;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;

import java.util.Arrays;

import org.json.JSONException;

/**
 * Activity to display the promotion selected activity
 */
public class PromotionActivity extends BaseWebViewActivity {

    private static final String LOG_TAG = PromotionActivity.class.getSimpleName();

    // Intent key used to get the URL to load.
    public static final String URL = "url";

    /**
     * Single non-cancelable dialog reused by the URL handler, the re-login path and the promotion
     * call; each user shows and tints it first and dismisses it through UIUtils.dismissDialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreateActivity, so the other lifecycle methods that forward to it rely on
     * creation having run; onDestroy alone checks it for null.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Session changes seen by uiHelper go to onSessionStateChange, which only logs and, on a
     * closed state, dismisses the progress dialog.
     */
    private Session.StatusCallback callback = (session, state, exception) -> onSessionStateChange(session, state, exception);

    /**
     * Set only by handlePromoUrl; showShareDialog, showFeedDialog and onContentPosted read these
     * fields, so those flows assume a promo URL was parsed first.
     */
    private PontusParameters pontusParameters;
    private FacebookParameters facebookParameters;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        uiHelper = new UiLifecycleHelper(this, callback);
        // Saved state is passed so the helper can restore what it wrote in onSaveInstanceState.
        uiHelper.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the user cannot dismiss it while waiting; only the code paths that
        // call UIUtils.dismissDialog close it.
        progressDialog.setCancelable(false);
        setContentView(R.layout.activity_webview_with_progress);
        setUpViews();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WiccaWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean handled = false;
                if (MailTo.isMailTo(url)) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    handled = true;
                } else if (isFbPostUrl(url)) {
                    handled = handlePromoUrl(url);
                }
                return handled;
            }
        });
        webView.setWebChromeClient(new WiccaWebChromeClient());
        // If the intent has no URL extra, the WebView stays empty.
        String promotionUrl = getIntent().getExtras().getString(URL);
        if (promotionUrl != null) {
            webView.loadUrl(promotionUrl);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves the activity for its parent in the same task instead of stepping back
            // through the WebView history.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like Up, so the page's own history is never walked.
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * Checks whether the promotion page asks for a Facebook post.
     * @param url Url requested by the page
     * @return true if the url is a Facebook post url
     */
    private static boolean isFbPostUrl(String url) {
        return url.startsWith("ringo://fbpost");
    }

    /**
     * Passes the result of the Facebook share dialog and login to the Facebook helpers.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes first to uiHelper, which matches it against the share dialog call it
        // tracks, and then to the active session for login results.
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                UIUtils.dismissDialog(progressDialog);
                WiccaLogger.error(LOG_TAG, String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                UIUtils.dismissDialog(progressDialog);
                boolean didComplete = FacebookDialog.getNativeDialogDidComplete(data);
                String completionGesture = FacebookDialog.getNativeDialogCompletionGesture(data);
                if (didComplete) {
                    WiccaLogger.debug(LOG_TAG, "Gesture : " + completionGesture);
                    // A completed dialog with no gesture clears the token, shows the progress
                    // dialog again and restarts the session, so the flow runs once more through
                    // startFacebookSession.
                    if (completionGesture == null) {
                        WiccaLogger.error(LOG_TAG, "User logged out.");
                        progressDialog.show();
                        // Tint the images of the progress dialog which matches the currently set theme
                        int color = getResources().getColor(R.color.theme_color);
                        UIUtils.tintDialog(progressDialog, color);
                        Session session = Session.getActiveSession();
                        session.closeAndClearTokenInformation();
                        startFacebookSession();
                    } else if ("post".equals(completionGesture)) {
                        onContentPosted();
                    } else if ("cancel".equals(completionGesture)) {
                        WiccaLogger.error(LOG_TAG, "Post failed.");
                        AnalyticsTracker.getInstance().trackEventWithLabel("client_promos", "promo_fb_publish", "unsuccessful");
                    }
                } else {
                    WiccaLogger.error(LOG_TAG, "Post failed.");
                }
            }

        });
        // Relies on an active session, which startFacebookSession sets before any login or share
        // dialog is started.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Session session = Session.getActiveSession();
        // Replays the state of a session that is already opened or closed, so state changes that
        // happened while paused are handled; a session in neither state is skipped.
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
        uiHelper.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        uiHelper.onSaveInstanceState(bundle);
        // Stores the active session in the bundle next to the helper's own state.
        Session.saveSession(Session.getActiveSession(), bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uiHelper != null) {
            uiHelper.onDestroy();
        }
    }

    final void onSessionStateChange(Session session, SessionState state, Exception exception) {
        WiccaLogger.debug(LOG_TAG , "onSessionStateChange : " + state);
        // Only a closed state has an effect beyond logging: it dismisses the progress dialog.
        if (state.isOpened()) {
            WiccaLogger.debug(LOG_TAG, "Logged in");
        } else if (state.isClosed()) {
            UIUtils.dismissDialog(progressDialog);
            WiccaLogger.debug(LOG_TAG, "Logged out");
        }
    }

    /**
     * This method handles the use case the when the promotion page asks us to launch the Facebook post dialog
     */
    private boolean handlePromoUrl(String url) {
        // The dialog is shown before parsing. It is dismissed again on the JSON failure path.
        progressDialog.show();
        // Tint the images of the progress dialog which matches the currently set theme
        int color = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(progressDialog, color);
        WiccaLogger.debug(LOG_TAG, "URL : " + url);
        // Both parameter sets are parsed from the same URL; if either throws JSONException,
        // nothing is started and true is still returned, so the WebView does not load the fbpost
        // URL.
        Uri promoUri = Uri.parse(url);
        try {
            pontusParameters = PontusUtils.parsePontusParameters(promoUri);
            facebookParameters = PontusUtils.parseFacebookParameters(promoUri);
        } catch (JSONException e) {
            UIUtils.dismissDialog(progressDialog);
            WiccaLogger.error(LOG_TAG, e);
            return true;
        }
        // The offer-requested event below is tracked whatever the session outcome turns out to be.
        startFacebookSession();

        AnalyticsTracker.getInstance().trackEventWithLabel("client_promos", "promo_offer_requested", "fbpost");
        return true;
    }

    /**
     * Creates a new Facebook session and opens it for reading, or shows the share dialog if it is already open
     */
    private void startFacebookSession() {
        WiccaLogger.debug(LOG_TAG, "Creating new session");
        // Each call builds a new Session and makes it the active one, replacing the previous one.
        // A session that is neither opened nor closed is opened for read with public_profile, and
        // the result goes to onFacebookSessionChange. An opened one goes straight to the share
        // dialog. A closed one gets no further step here.
        Session newSession = new Session(this);
        WiccaLogger.debug(LOG_TAG, "Present session state : " + newSession.getState());
        Session.setActiveSession(newSession);
        if (!newSession.isOpened() && !newSession.isClosed()) {
            newSession.openForRead(new Session.OpenRequest(this)
                    .setPermissions(Arrays.asList("public_profile"))
                    .setCallback((session, state, exception) ->
                                    onFacebookSessionChange(session, state, exception)
                    )
            );
        } else if (newSession.isOpened()) {
            AnalyticsTracker.getInstance().trackEventWithLabel("client_promos", "promo_fb_connect", "successful");
            showShareDialog();
        }
    }

    final void onFacebookSessionChange(Session session, SessionState state, Exception exception) {
        WiccaLogger.debug(LOG_TAG, "Session state changed to : " + state);
        // Only OPENED and OPENED_TOKEN_UPDATED count as connected; the token is then sent to Zeus
        // before sharing, and any other state reported here is tracked as an unsuccessful connect.
        if ((state == SessionState.OPENED) || (state == SessionState.OPENED_TOKEN_UPDATED)) {
            String stringToken = session.getAccessToken();
            // Pass the new access token to Zeus
            ServiceFactory.getZeusService().sendAccessToken(stringToken);
            AnalyticsTracker.getInstance().trackEventWithLabel("client_promos", "promo_fb_connect", "successful");
            showShareDialog();
        } else {
            AnalyticsTracker.getInstance().trackEventWithLabel("client_promos", "promo_fb_connect", "unsuccessful");
        }
    }

    private void showShareDialog() {
        // The native share dialog is used when it can be presented; present() returns a pending
        // call that uiHelper tracks so onActivityResult can route its result. Otherwise the web
        // feed dialog is used.
        if (FacebookDialog.canPresentShareDialog(this,
                FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
            FacebookDialog shareDialog = PontusUtils.buildShareDialog(this, facebookParameters);
            uiHelper.trackPendingDialogCall(shareDialog.present());
        } else {
            showFeedDialog();
        }

    }

    private void showFeedDialog() {
        // Feed parameters come from the same facebookParameters as the share dialog, and the
        // dialog posts with the active session.
        Bundle params = PontusUtils.toBundle(facebookParameters);

        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(this,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener((values, error) -> handlePublishResult(values, error))
                .build();
        feedDialog.show();
    }

    /**
     * This method is called when the status of posting to Facebook initialized from WebDialog is known
     */
    private void handlePublishResult(Bundle values, FacebookException error) {
        // The progress dialog is dismissed first on every outcome. No error with a post_id is a
        // success; no error without one is a cancel and is tracked as unsuccessful. A
        // canceled-operation error and any other error are only logged.
        UIUtils.dismissDialog(progressDialog);
        if (error == null) {
            String postId = values.getString("post_id");
            if (postId != null) {
                onContentPosted();
            } else {
                // User clicked the Cancel button
                WiccaLogger.error(LOG_TAG, "Publish cancelled");
                AnalyticsTracker.getInstance().trackEventWithLabel("client_promos", "promo_fb_publish", "unsuccessful");
            }
        } else if (error instanceof FacebookOperationCanceledException) {
            // User clicked the "x" button
            WiccaLogger.error(LOG_TAG, "Publish cancelled");
        } else {
            // Generic, ex: network error
            WiccaLogger.error(LOG_TAG, "Error posting story");
        }
    }

    private void returnToMainActivity() {
        // MainActivity is started and this activity finished, so Back from MainActivity does not
        // come back to the promotion.
        Intent main = new Intent(this, MainActivity.class);
        startActivity(main);
        finish();
    }

    /**
     * This method is called when content has been posted successfully to Facebook.
     * Informs Pontus Service the success of a post to Facebook.
     */
    private void onContentPosted() {
        WiccaLogger.debug(LOG_TAG, "Posted content successfully!");
        // The progress dialog stays up while the Pontus service applies the promotion with the
        // parameters parsed from the promo URL.
        progressDialog.show();
        // Tint the images of the progress dialog which matches the currently set theme
        int color = getResources().getColor(R.color.theme_color);
        UIUtils.tintDialog(progressDialog, color);
        AnalyticsTracker.getInstance().trackEventWithLabel("client_promos", "promo_fb_publish", "successful");
        // The callbacks show dialogs and errors, so they are dispatched on the ExecutorUtils.ui
        // executor rather than on whatever thread completes the future.
        Futures.addCallback(ServiceFactory.getPontusService().applyPromotion(pontusParameters),
                new FutureCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        UIUtils.dismissDialog(progressDialog);
                        // True shows the enabled dialog; false and a failed future both show the
                        // generic error, and the progress dialog is dismissed first in each case.
                        if (result) {
                            showPromotionEnabledDialog();
                        } else {
                            ErrorStatesManager.showGenericError(PromotionActivity.this, getSupportFragmentManager());
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        WiccaLogger.error(LOG_TAG, t.getMessage());
                        UIUtils.dismissDialog(progressDialog);
                        ErrorStatesManager.showGenericError(PromotionActivity.this, getSupportFragmentManager());
                    }
                },
                ExecutorUtils.ui
        );
    }

    /**
     * This is the dialog shown once the promotion has been enabled. Confirming or cancelling it returns to the main
     * activity
     */
    private void showPromotionEnabledDialog() {
        AlertDialog.Builder promotionEnabledDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
        promotionEnabledDialogBuilder.setView(inflater.inflate(R.layout.promotion_enabled_dialog, null));
        promotionEnabledDialogBuilder.setTitle(R.string.promotion_enabled_title);
        promotionEnabledDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> onEnabledDialogOk(dialog, which));
        // OK and a cancel, such as Back, both lead to returnToMainActivity, so the dialog never
        // leaves the user on the promotion page.
        promotionEnabledDialogBuilder.setOnCancelListener(dialog -> onEnabledDialogCancel(dialog));

        // The dialog is tinted after show(), which returns the AlertDialog that is then passed to
        // UIUtils.tintDialog.
        AlertDialog dialog = promotionEnabledDialogBuilder.show();
        // Tint the images of the alert dialog. The tinting of images needs to match the currently set theme
        UIUtils.tintDialog(dialog, getResources().getColor(R.color.theme_color));
    }

    private void onEnabledDialogOk(DialogInterface dialogInterface, int which) {
        returnToMainActivity();
    }

    private void onEnabledDialogCancel(DialogInterface dialogInterface) {
        returnToMainActivity();
    }

}
