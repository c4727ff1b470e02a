/*
 * Holds the credentials and addresses of one SIP account, putting sip: in front of user, registrar
 * and proxy URIs that lack it. The registration state starts at UNKNOWN and changes only through
 * setRegistrationStatus, and toString hides the password. Equality and hashing use the user URI,
 * registrar URI, user name and password.
 */
package co.dornevex.droid.sipwrapper;

/**
 * This class represents attributes of a SIP user account.
 */
public class SipAccount {

    /**
     * The prefix that formatUri adds; toString prints it too.
     */
    private String SIP = "sip:";
    private String authUserName;
    private String userName;
    private String password;
    private String userURI;
    private String registrarURI;
    private String authRealm;
    private String proxy;
    private RegistrationState registrationStatus;
    private TurnConfig turnConfig;

    public SipAccount(String authUserName, String userName, String password, String userURI,
                      String registrarURI, String authRealm, String proxy) {

        this.authUserName = authUserName;
        this.userName = userName;
        this.password = password;
        this.userURI = userURI;
        this.registrarURI = registrarURI;
        this.authRealm = authRealm;
        this.proxy = proxy;
        registrationStatus = RegistrationState.UNKNOWN;
        // Runs after the raw fields are assigned and overwrites those three with their normalized
        // form.
        normalizeAddresses(userURI, registrarURI, proxy);
    }

    private void normalizeAddresses(String userURI, String registrarURI, String proxy) {
        this.userURI = formatUri(userURI);
        this.registrarURI = formatUri(registrarURI);
        this.proxy = formatUri(proxy);
    }

    private String formatUri(String uri) {
        // Null, empty and already prefixed values pass through unchanged; for example user@host
        // becomes sip:user@host, while sip:user@host stays as it is.
        return uri == null || uri.equals("") || uri.startsWith(SIP) ? uri : SIP + uri;
    }

    public String getAuthUserName() {
        return authUserName;
    }

    public String getUserURI() {
        return userURI;
    }

    public String getRegistrarURI() {
        return registrarURI;
    }

    public String getPassword() {
        return password;
    }

    public String getAuthRealm() {
        return authRealm;
    }

    public void setRegistrationStatus(RegistrationState status) {
        this.registrationStatus = status;
    }

    public String getProxy() {
        return proxy;
    }

    @Override
    public String toString() {
        // The output masks the password.
        return "SIPAccount{" +
                "SIP='" + SIP + '\'' +
                ", userURI='" + userURI + '\'' +
                ", registrarURI='" + registrarURI + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + (password == null ? null : "****") + '\'' +
                ", authRealm='" + authRealm + '\'' +
                ", proxy='" + proxy + '\'' +
                ", registrationStatus=" + registrationStatus +
                ", turnConfig=" + turnConfig +
                '}';
    }

    @SuppressWarnings("SimplifiableIfStatement")
	@Override
    public boolean equals(Object o) {
        if (this == o) {
			return true;
		} else if (!(o instanceof SipAccount)) {
			return false;
		}

        SipAccount that = (SipAccount) o;

        // These four fields must be non-null on this instance, since each one is dereferenced
        // directly; authUserName, authRealm, proxy and turnConfig take no part in equality.
        if (!password.equals(that.password)) {
			return false;
		} else if (!registrarURI.equals(that.registrarURI)) {
			return false;
		} else if (!userName.equals(that.userName)) {
			return false;
		} else {
            return userURI.equals(that.userURI);
        }
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual multiply-by-31 step, so equal
        // accounts hash alike; the same non-null rule applies.
        int result = userURI.hashCode();
        result = 31 * result + registrarURI.hashCode();
        result = 31 * result + userName.hashCode();
        result = 31 * result + password.hashCode();
        return result;
    }
}
