/*
 * Keeps one lazily created, process-wide registry of PJAccount objects keyed by account id.
 * addAccount wraps a SipAccount, registers it, and stores it only when registration returns
 * normally. Removal tries to deregister, then drops the map entry and deletes the account.
 */
package co.dornevex.psip.manager;

import co.dornevex.droid.logging.ILogger;
import co.dornevex.droid.logging.LOG_LEVEL;
import co.dornevex.droid.logging.LogFactoryWrapper;
import co.dornevex.droid.sipwrapper.SipAccount;
import co.dornevex.psip.PJAccount;

import java.util.HashMap;
import java.util.Map;

public class SIPAccountManager {

    private static SIPAccountManager instance;
    private static final Object lock = new Object();
    private String LOGTAG = SIPAccountManager.class.getSimpleName();
    private ILogger logger = LogFactoryWrapper.getLogger(LOGTAG);

    private SIPAccountManager() {

    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static SIPAccountManager getInstance() {
        if (instance == null)
            synchronized (lock) {
                if (instance == null)
                    instance = new SIPAccountManager();
            }
        return instance;
    }

    private Map<String, PJAccount> accounts = new HashMap<>();

    public void addAccount(SipAccount sipAccount) {

        logger.logFormatted(LOG_LEVEL.DEBUG, "add account request for account: {}", sipAccount);

        PJAccount account = new PJAccount(sipAccount);
            try {
                logger.log(LOG_LEVEL.DEBUG, "sip account to be created : " + sipAccount);
                account.register();
                // The account is stored under its own getAccountId() only after register()
                // returns; if register throws, the catch deletes the account and the map is left
                // unchanged.
                accounts.put(account.getAccountId(), account);
                logger.log(LOG_LEVEL.DEBUG, "sip account mananger : " + accounts);
            } catch (Exception e) {
                logger.logWithThrowable(LOG_LEVEL.ERROR, "sip account add, exception.", e);
                account.delete();
            }
        }

    public void removeAccount(SipAccount sipAccount) {
        // The user URI is used as the lookup key, so this finds the account only when it equals
        // the id the PJAccount was stored under.
        removeAccountById(sipAccount.getUserURI());
    }

    public void removeAccountById(String accountId) {
        PJAccount account = getAccount(accountId);
        // A failed deregistration is only logged, so the map entry is still removed and the
        // account still deleted.
        try {
            account.setRegistration(false);
        } catch (Exception e){
            logger.logWithThrowable(LOG_LEVEL.WARN,"FATAL: sip account deregistration, exception.", e);
        }
        accounts.remove(accountId);
        account.delete();
    }

    /**
     * Returns null for an id that was never added or was already removed.
     */
    public PJAccount getAccount(String accountId) {
        return accounts.get(accountId);
    }

}
