package co.prisalor.app.services;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import co.prisalor.R;
import co.prisalor.app.OnboardingService;
import co.prisalor.app.WiccaApplication;
import co.prisalor.app.factories.ServiceFactory;
import co.prisalor.app.ui.activities.SplashActivity;
import co.prisalor.logging.WiccaLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This service exposes the account authenticator to the Android system.
 * When an account is added through the system, the "addAccount" method either opens onboarding
 * (if not signed in yet) or adds the Ringo account.
 */
public class AuthenticatorService extends Service {

    private static final String LOG_TAG = AuthenticatorService.class.getSimpleName();

    /**
     * Static so every service instance hands out the same authenticator binder.
     */
    private static Authenticator authenticator = null;

    protected Authenticator getAuthenticator() {
        // Locks on this service instance, not the class, so it only guards callers sharing one
        // instance.
        synchronized (this) {
            if (authenticator == null) {
                authenticator = new Authenticator(getApplicationContext());
            }
        }
        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder binder = null;
        // Only the authenticator action yields a binder; any other action gets null. A null action
        // would throw here.
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
            binder = getAuthenticator().getIBinder();
        }
        return binder;
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;
        private final String accountName, accountType;

        public Authenticator(Context context) {
            super(context);
            this.context = context;
            this.accountName = context.getString(R.string.account_name);
            this.accountType = context.getString(R.string.account_type);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String
                authTokenType, String[] requiredFeatures, Bundle options) {
            // Make sure the app is initialized before we do anything here
            WiccaApplication.getInstance().awaitInitialization();
            OnboardingService onboardingService = ServiceFactory.getOnboardingService();
            AccountManagerService accountManagerService = ServiceFactory.getAccountManagerService();
            boolean isSignedIn = onboardingService.hasUserName();
            Bundle reply = new Bundle();

            // Returning KEY_INTENT makes the system launch that activity instead of adding an
            // account; the response is passed along so the activity can report back.
            if (!isSignedIn) {
                // If we're not signed in yet, tell the user to sign in (bring up our normal flow and
                // prevent account creation until we've signed-in)
                WiccaLogger.info(LOG_TAG, "Not signed in... opening Ringo");
                Intent intent = new Intent(context, SplashActivity.class);
                intent.setAction(Intent.ACTION_MAIN);
                intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                reply.putParcelable(AccountManager.KEY_INTENT, intent);
                return reply;
            }

            WiccaLogger.info(LOG_TAG, "Signed in... Checking for existing account");
            // If we are already signed in, try and make sure there are no existing accounts already
            AccountManager am = (AccountManager) context.getSystemService(ACCOUNT_SERVICE);
            // Uses the accountType passed by the system, which may differ from the one read from
            // resources.
            Account[] accounts = am.getAccountsByType(accountType);
            List<Account> accountList = new ArrayList<Account>();
            accountList.addAll(Arrays.asList(accounts));

            // Refuses when the stored flag says an account was added or any account of
            // this type exists.
            if (accountManagerService.isAccountAdded() || accountList.size() >= 1) {
                // If the account already exists, then return an error.
                reply.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION);
                reply.putString(AccountManager.KEY_ERROR_MESSAGE, "Ringo account already added on this device");
            } else {
                // We're signed in and no account already exists in the system. So add it now
                WiccaLogger.info(LOG_TAG, "Existing account not found...");
                // If the account doesn't exist, go ahead and create it.
                accountManagerService.addAccount(accountName, accountType);
                reply.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
                reply.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            }
            return reply;
        }

        @Override
        public String getAuthTokenLabel(String s) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                     String s) {
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse
                                                 accountAuthenticatorResponse, Account account,
                                         Bundle bundle) {
            // No password is stored with the account, so there are no credentials to confirm
            return null;
        }

        // Unsupported methods
        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse
                                                accountAuthenticatorResponse,
                                        Account account, String user, Bundle options) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse
                                           accountAuthenticatorResponse,
                                   Account account, String authTokenType, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse
                                          accountAuthenticatorResponse, Account account, String
                                          [] strings) {
            return null;
        }

        @Override
        public Bundle addAccountFromCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle getAccountCredentialsForCloning(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account) {
            return null;
        }

        @Override
        public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account) {
            return null;
        }

    }
}
