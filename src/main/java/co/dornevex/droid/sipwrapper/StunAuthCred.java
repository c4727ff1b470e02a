/*
 * Carries a STUN username and password and makes them Parcelable so Android can pass them between
 * components. writeToParcel packs both strings into a Bundle, and CREATOR reads that Bundle back
 * into a new instance. Password type, credential type and auth realm are not written, so a copy
 * read back has PLAIN, STATIC and a null realm.
 */
package co.dornevex.droid.sipwrapper;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents STUN authentication credentials.
 */
public class StunAuthCred implements Parcelable {

    private static final String BUNDLE_USER_NAME = "bundle_user_name";
    private static final String BUNDLE_PASSWORD = "bundle_password";
    private String username;
    private String password;
    private STUN_PASSWORD_TYPE passwordType = STUN_PASSWORD_TYPE.PJ_STUN_PASSWD_PLAIN;
    private STUN_CRED_TYPE credType = STUN_CRED_TYPE.PJ_STUN_AUTH_CRED_STATIC;
    private String authRealm;

    public StunAuthCred(String username, String password) {
        this.username = username;
        this.password = password;
    }


    @Override
    public int describeContents() {
        // No file descriptors or other special objects are written, so 0 is returned.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        final Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_USER_NAME, username);
        bundle.putString(BUNDLE_PASSWORD, password);
        out.writeBundle(bundle);
    }

    /**
     * Reading must match what writeToParcel wrote, which is a single Bundle holding the two keys.
     */
    public static final Parcelable.Creator<StunAuthCred> CREATOR = new Parcelable.Creator() {
        public StunAuthCred createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public StunAuthCred[] newArray(int size) {
            return createArray(size);
        }

        public StunAuthCred readFromParcel(final Parcel in) {
            final Bundle bundle = in.readBundle();
            // A key missing from the bundle gives null here.
            final String username = bundle.getString(BUNDLE_USER_NAME);
            final String password = bundle.getString(BUNDLE_PASSWORD);
            return new StunAuthCred(username, password);
        }

        public StunAuthCred[] createArray(int size) {
            return new StunAuthCred[size];
        }
    };
    /**
     * This enum encapsulates different types of credentials Password Types
     */
    public static enum STUN_PASSWORD_TYPE {
        PJ_STUN_PASSWD_PLAIN,
        PJ_STUN_PASSWD_HASHED
    }

    /**
     * This enum encapsulates different types of credentials
     */
    public static enum STUN_CRED_TYPE {
        PJ_STUN_AUTH_CRED_STATIC,
        PJ_STUN_AUTH_CRED_DYNAMIC
    }

}
