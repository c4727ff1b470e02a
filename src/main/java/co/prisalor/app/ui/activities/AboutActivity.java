/*
 * Shows the about screen with the app version prefixed by "v" and two underlined text views.
 * Tapping them opens the terms page or the website in whatever app handles ACTION_VIEW for those
 * URIs. The view fields and click handlers are set by the generated injector during
 * ButterKnife.inject.
 */
package co.prisalor.app.ui.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;

import co.prisalor.R;
import co.prisalor.config.AppConfig;

public class AboutActivity extends BaseActivity {

    private static final String LOG_TAG = AboutActivity.class.getSimpleName();
    private static final Uri TERMS_URL = Uri.parse("http://www.app.example/terms.html");
    private static final Uri WEBSITE_URL = Uri.parse("http://app.example");

    TextView versionTextView;
    TextView termsLinkView;
    TextView websiteLinkView;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_about);
        // This must run after setContentView so the injector can find the views, and the fields
        // stay null until it does, so the lines below depend on this order.
        ButterKnife.inject(this);

        versionTextView.setText("v" + AppConfig.getAppVersionName());
        // OR-ing in UNDERLINE_TEXT_FLAG adds the underline while keeping any paint flags already
        // set.
        termsLinkView.setPaintFlags(termsLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        websiteLinkView.setPaintFlags(websiteLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    void openTermsLink() {
        Intent launchTermsPage = new Intent(Intent.ACTION_VIEW, TERMS_URL);
        startActivity(launchTermsPage);
    }

    /**
     * This opens the website URI.
     */
    void openWebsiteLink() {
        Intent launchWebsite = new Intent(Intent.ACTION_VIEW, WEBSITE_URL);
        startActivity(launchWebsite);
    }

}
