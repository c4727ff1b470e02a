/*
 * Binds one SipAccount to a pjsua2 account. register builds the pjsua account config from it and
 * asks for registration, and pjsua's callbacks report the results back. Registration outcomes
 * update the SipAccount's status, and incoming calls are wrapped as PJCall objects; both are
 * posted through a PublishResults held in a static field. Equality and hashing follow the wrapped
 * SipAccount, so two wrappers of equal accounts count as one in sets and maps.
 */
package co.dornevex.psip;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.RegistrationState;
import co.dornevex.droid.sipwrapper.SipAccount;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_status_code;

public class PJAccount extends Account {

  private static final String LOGTAG = "Voip_" + PJAccount.class.getSimpleName();

  private static final ILogger logger = LogFactoryWrapper.getLogger(LOGTAG);

  private static final String AUTH_TOKEN = "Auth-Token";

  private static final String AUTH_SCHEME = "Digest";

  private static final long REGISTRATION_TIMEOUT = 86400;

  /**
   * Static, so all instances share it; each constructor stores PublishResults.getInstance() into
   * it again.
   */
  private static PublishResults publishResults;

  private SipAccount sipAccount;

  public PJAccount(SipAccount sipAccount) {

    this.sipAccount = sipAccount;
    publishResults = PublishResults.getInstance();

  }

  @Override
  public boolean equals(Object o) {

    boolean resp = true;
    if (this != o) {

      if (!(o instanceof PJAccount)) {

        resp = false;

      } else {

        final PJAccount pjAccount = (PJAccount)o;

        if (!sipAccount.equals(pjAccount.sipAccount)) {

          resp = false;

        }

      }

    }

    return resp;

  }

  @Override
  public int hashCode() {

    return sipAccount.hashCode();

  }

  @Override
  public String toString() {

    return "PJAccount{" +
      "sipAccount=" + sipAccount +
      '}';

  }

  public String getAccountId() {

    return sipAccount.getUserURI();

  }

  private AccountConfig buildAccountConfig(SipAccount sipAccount) {

    AccountConfig accCfg = new AccountConfig();
    accCfg.setIdUri(sipAccount.getUserURI());
    accCfg.getRegConfig().setRegisterOnAdd(false);
    accCfg.getRegConfig().setRegistrarUri(sipAccount.getRegistrarURI());
    // Asks for a registration lifetime of 86400 seconds, one day.
    accCfg.getRegConfig().setTimeoutSec(REGISTRATION_TIMEOUT);
    AuthCredInfoVector credVector = new AuthCredInfoVector();
    credVector.add(new AuthCredInfo(AUTH_SCHEME, sipAccount.getAuthRealm(), sipAccount.getAuthUserName(), 0,
                                    sipAccount.getPassword()));
    accCfg.getSipConfig().setAuthCreds(credVector);
    // Appends the account's proxy to the SIP proxy list of this account config.
    accCfg.getSipConfig().getProxies().add(sipAccount.getProxy());

    return accCfg;

  }

  public void register() {

    // Creating the account only builds it in pjsua. Because registerOnAdd is false, REGISTER is
    // sent by the explicit setRegistration call.
    super.create(buildAccountConfig(sipAccount));
    setRegistration(true);

  }

  @Override
  public void onRegState(OnRegStateParam param) {

    logger.log(LOG_LEVEL.DEBUG, "Regstate Code: " + param.getCode());
    // Only a 200 OK status counts as REGISTERED; any other code, such as 401 or 408, becomes
    // FAILURE.
    RegistrationState registrationState = param.getCode().equals(pjsip_status_code.PJSIP_SC_OK)
      ? RegistrationState.REGISTERED : RegistrationState.FAILURE;
    this.sipAccount.setRegistrationStatus(registrationState);
    publishResults.postRegistrationState(this.sipAccount);

  }

  @Override
  public void onIncomingCall(OnIncomingCallParam prm) {

    logger.log(LOG_LEVEL.DEBUG, "onIncomingCall() called");
    // The call-id constructor reads the remote URI and Call-ID string from pjsua, and the
    // account's URI is then set as the local side.
    PJCall pjCall = new PJCall(this, prm.getCallId());
    pjCall.setUserURI(this.sipAccount.getUserURI());

    publishResults.postCall(pjCall);

  }

}
