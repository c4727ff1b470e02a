/*
 * Holds a user's Jid, password and token without allowing changes, and builds the encoded
 * credential: a NUL-separated username, password and token message passed to EncodingUtils.encode.
 * Credential equality and hashing cover all three fields. The nested Jid prints as username@domain
 * with an optional ~serviceType suffix, but it compares and hashes only username and domain.
 */
package to.talk.stream;

import co.prisalor.utils.EncodingUtils;

public class Credential implements Cloneable {

    private final Jid mJid;

    private final String mPassword;

    private final String mToken;

    public Credential(Jid jid, String password, String token) {
        mJid = jid;
        mPassword = password;
        mToken = token;
    }

    public String getJidString() {
        return mJid.toString();
    }

    /**
     * Message layout is NUL, username, NUL, password, NUL, token. For username "u", a null
     * password and token "t", the password becomes the empty string, giving "\0u\0\0t".
     */
    public String getEncodedCredential() {
        String username = mJid.getUsername();
        String password = mPassword;
        if (mPassword == null) {
            if (mToken != null && !mToken.isEmpty()) {
                password = "";
            }
        }
        String message = '\0' + username + '\0' + password + '\0' + mToken;
        return EncodingUtils.encode(message.getBytes(), 8);
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public String toString() {
        return "Credential{" +
                "mJid='" + mJid + '\'' +
                ", mPassword='" + mPassword + '\'' +
                ", mToken='" + mToken + '\'' +
                '}';
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass is never equal to a plain
        // Credential.
        if (o == null || Credential.class != o.getClass()) return false;

        Credential that = (Credential) o;

        if (mJid != null ? !mJid.equals(that.mJid) : that.mJid != null) return false;
        if (mPassword != null ? !mPassword.equals(that.mPassword) : that.mPassword != null)
            return false;
        // True when both tokens are null or the tokens are equal, the last of the three null-aware
        // field checks.
        return !(mToken != null ? !mToken.equals(that.mToken) : that.mToken != null);

    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares with the factor 31, so equal
        // credentials hash alike.
        int result = mJid != null ? mJid.hashCode() : 0;
        result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
        result = 31 * result + (mToken != null ? mToken.hashCode() : 0);
        return result;
    }

    public Jid getJid() {
        return mJid;
    }

    /**
     * Fields are package-visible and not final, so code in this package can change a Jid after it
     * is built.
     */
    public static class Jid {
        String username;
        String domain;
        String serviceType;

        public Jid(String username, String domain, String serviceType) {
            this.username = username;
            this.domain = domain;
            this.serviceType = serviceType;
        }

        @Override
        public String toString() {
            // For username "u", domain "d" and serviceType "s" this gives "u@d~s". A null or empty
            // serviceType adds no suffix.
            String jidString = username + "@" + domain;
            if (serviceType != null && !serviceType.isEmpty()) {
                jidString += "~" + serviceType;
            }
            return jidString;
        }

        public String getUsername() {
            return username;
        }

        /**
         * serviceType is not compared, so two Jids that differ only in service type are equal,
         * even though their toString output differs. Credential.equals inherits this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Jid jid = (Jid) o;

            if (domain != null ? !domain.equals(jid.domain) : jid.domain != null) {
                return false;
            }
            if(username != null ? !username.equals(jid.username) : jid.username != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Hashes only username and domain, matching the fields equals compares.
            int result = username != null ? username.hashCode() : 0;
            result = 31 * result + (domain != null ? domain.hashCode() : 0);
            return result;
        }
    }
}
