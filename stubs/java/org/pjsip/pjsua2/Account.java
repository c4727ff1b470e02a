// Stand-in for the native pjsua2 SIP engine (org.pjsip.pjsua2, a SWIG binding over libpjsua2, which
// no JVM here can load).
// An account. setRegistration sends REGISTER to the account's registrar; the registrar's 200 OK
// reaches onRegState on the worker thread, unless the account was deleted meanwhile. Only a
// registered account is rung by Endpoint.ringIncomingCall.
package org.pjsip.pjsua2;

public class Account {
    AccountConfig config;
    private volatile boolean registered;
    private volatile boolean deleted;

    public void create(AccountConfig cfg) {
        Endpoint.checkInit();
        if (cfg.getIdUri() == null || !cfg.getIdUri().startsWith("sip:")) {
            throw new IllegalArgumentException("not a SIP URI: " + cfg.getIdUri());
        }
        config = cfg;
        Endpoint.accounts.add(this);
        if (cfg.getRegConfig().getRegisterOnAdd()) {
            setRegistration(true);
        }
    }

    public void setRegistration(boolean renew) {
        checkCreated();
        String registrar = config.getRegConfig().getRegistrarUri();
        if (registrar == null || registrar.isEmpty()) {
            throw new IllegalStateException("account " + config.getIdUri() + " has no registrar");
        }
        final long expires = renew ? config.getRegConfig().getTimeoutSec() : 0;
        Endpoint.worker.execute(() -> {
            if (!deleted) {
                registered = renew;
                Endpoint.log(4, config.getIdUri() + ": registration at " + registrar + ", status=200, expires=" + expires);
                onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK));
            }
        });
    }

    public boolean isRegistered() {
        return registered;
    }

    public void delete() {
        deleted = true;
        registered = false;
        Endpoint.accounts.remove(this);
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    void checkCreated() {
        if (config == null || deleted) {
            throw new IllegalStateException("account not created");
        }
    }
}
