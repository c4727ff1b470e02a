/*
 * Holds a referral credit amount and an optional minutes count, where absent minutes are stored as
 * null.
 */
package co.prisalor.pontus;

import com.google.common.base.Strings;

public class ReferralConstants
{
    private Float credits;
    private Integer minutes;

    public ReferralConstants(final String creditsString, final String minutesString) {
        credits = Float.valueOf(creditsString);
        // Null or empty leaves minutes null, while "0" stores zero; non-numeric text throws
        // NumberFormatException.
        if (Strings.isNullOrEmpty(minutesString)) {
            minutes = null;
        } else {
            minutes = Integer.valueOf(minutesString);
        }
    }

    public ReferralConstants(final float credits, final int minutes) {
        this.credits = credits;
        // Here zero means absent: (1.5f, 0) leaves hasMinutes() false.
        if (minutes == 0) {
            this.minutes = null;
        } else {
            this.minutes = minutes;
        }
    }

    public float getCredits() {
        return credits;
    }

    /**
     * Unboxes minutes, so call only when hasMinutes() is true; otherwise it throws
     * NullPointerException.
     */
    public int getMinutes() {
        return minutes;
    }

    public boolean hasMinutes() {
        return minutes != null;
    }
}
