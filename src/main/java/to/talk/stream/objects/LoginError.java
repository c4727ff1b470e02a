/*
 * Mutable record of a login failure: a reason from a three-value enum and an optional retry
 * period, both filled in through setters.
 */
package to.talk.stream.objects;

public class LoginError {
    public void setReason(LoginFailureReason reason) {
        this.mReason = reason;
    }

    public void setRetrialPeriod(Integer retrialPeriod) {
        this.mRetrialPeriod = retrialPeriod;
    }

    public enum LoginFailureReason {
        INVALID_CREDS,
        TEMP_AUTH_FAILURE,
        UNKNOWN
    }

    private LoginFailureReason mReason;
    /**
     * Boxed, so it stays null when no period is set; it has no getter and is only seen through
     * toString.
     */
    private Integer mRetrialPeriod;

    public LoginFailureReason getReason(){
        return mReason;
    }

    @Override
    public String toString() {
        return "LoginError{" +
                "mReason=" + mReason +
                ", mRetrialPeriod=" + mRetrialPeriod +
                '}';
    }
}
