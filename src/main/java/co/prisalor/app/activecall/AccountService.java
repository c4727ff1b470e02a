/*
 * Holds the single SIP account for the process and registers it with the SIP stack over TCP. The
 * singleton is created lazily and subscribes itself to the default EventBus, and it registers the
 * current account again whenever an IpChangedEvent arrives.
 */
package co.prisalor.app.activecall;

import co.prisalor.app.activecall.contracts.IAccountService;
import co.prisalor.utils.network.IpChangedEvent;
import co.dornevex.droid.sipwrapper.ISIP;
import co.dornevex.droid.sipwrapper.SipAccount;
import co.dornevex.droid.sipwrapper.SipTransportType;

import de.greenrobot.event.EventBus;

public class AccountService implements IAccountService {

    private static final Object lock = new Object();
    private static AccountService accountService;
    private static EventBus eventBus;

    private final ISIP sip;

    private SipAccount sipAccount;

    private AccountService(final ISIP sip) {
        this.sip = sip;
        eventBus = EventBus.getDefault();
    }

    /**
     * Only the sip passed on the first call is used; later calls return the existing instance. The
     * constructor sets the static eventBus before it is used to register.
     */
    public static AccountService getInstance(final ISIP sip) {
        synchronized (lock) {
            if (accountService == null) {
                accountService = new AccountService(sip);
                eventBus.register(accountService);
            }
        }
        return accountService;
    }

    @Override
    public SipAccount getAccount() {
        if (sipAccount == null) {
            throw new SipAccountException("No Account currently setup");
        }
        return sipAccount;
    }

    @Override
    public void setAccount(final SipAccount sipAccount) {
        if (this.sipAccount != null) {
            clearSipAccount();
        }
        this.sipAccount = sipAccount;
        sip.registerWithTransport(this.sipAccount, SipTransportType.TCP);
    }

    public void clearSipAccount() {
        sip.unregister(sipAccount);
        sipAccount = null;
    }

    public void onEvent(final IpChangedEvent event) {
        // The account is registered again, from the new address.
        if (sipAccount != null) {
            setAccount(sipAccount);
        }
    }

}
