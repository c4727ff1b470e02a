/*
 * Holds the conversion label strings that tag signup, first call and first payment events.
 */
package co.prisalor.app.event_tracking;

public final class AdWordsEventConstants {
    public static final String SIGNUP_LABEL = "YOUR_SIGNUP_CONVERSION_LABEL";
    public static final String FIRST_CALL_LABEL = "YOUR_FIRST_CALL_CONVERSION_LABEL";
    public static final String FIRST_PAYMENT_LABEL = "YOUR_FIRST_PAYMENT_CONVERSION_LABEL";
}
