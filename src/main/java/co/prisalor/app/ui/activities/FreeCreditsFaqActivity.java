/*
 * Reuses the FAQ screen, with its contact-us handling and back navigation, but opens a fixed
 * credits FAQ page instead of the configured one.
 */
package co.prisalor.app.ui.activities;

public class FreeCreditsFaqActivity extends FaqActivity {

    private static final String CREDITS_FAQ_URL =
            "http://support.calling-app.example/questions/128006-why-didn-t-my-free-credits-get-updated";

    @Override
    protected String getFaqUrl() {
        return CREDITS_FAQ_URL;
    }
}
