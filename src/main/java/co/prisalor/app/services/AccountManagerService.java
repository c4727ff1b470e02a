/*
 * Keeps one Android account, with the name and type from resources, in step with the app's sign-in
 * state. A boolean flag in the key-value store records whether an add succeeded. Construction
 * registers the event handlers and also adds the account right away when the flag is not set.
 * addAccount acts only when onboarding has a user name, so before sign-in it leaves both the
 * account and the flag untouched.
 */
package co.prisalor.app.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import co.prisalor.R;
import co.prisalor.app.OnboardingService;
import co.prisalor.kvstore.KeyValueStore;
import co.prisalor.logging.WiccaLogger;

/**
 * This service manages the addition and removal of our Android Accounts.  This is tied
 * to existence/non-existence of an onboarded account.  This service
 * listens to the signup/logout events and creates/destroys accordingly.
 */
public class AccountManagerService {

    /**
     * ACCOUNT_ADDED_KEY is set true only after addAccountExplicitly succeeds, and set false after
     * any removal request.
     */
    private static final String LOG_TAG = AccountManagerService.class.getSimpleName(),
            ACCOUNT_ADDED_KEY = "account_added";

    private final Context context;
    private final KeyValueStore kvStore;
    private final OnboardingService onboardingService;

    public AccountManagerService(Context context, KeyValueStore kvStore, OnboardingService onboardingService) {
        this.context = context;
        this.kvStore = kvStore;
        this.onboardingService = onboardingService;

        // Read from resources once and captured by both handler lambdas, so events always use the
        // same account identity.
        final String accountName = context.getString(R.string.account_name),
                accountType = context.getString(R.string.account_type);

        this.onboardingService.signupCompletedEvent.addHandler(v -> onSignupCompleted(accountName, accountType, v));
        this.onboardingService.signOutTriggeredEvent.addHandler(v -> onSignOutTriggered(accountName, accountType, v));
        // This covers a device that signed in before the flag existed or whose earlier add failed.
        // A failed or skipped add leaves the flag false, so the next construction tries again.
        if (!isAccountAdded()) {
            addAccount(accountName, accountType);
        }
    }

    /**
     * The Void event payload is ignored.
     */
    void onSignupCompleted(String accountName, String accountType, Void v) {
        addAccount(accountName, accountType);
    }

    void onSignOutTriggered(String accountName, String accountType, Void v) {
        removeAccount(accountName, accountType);
    }

    public void addAccount(String accountName, String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        WiccaLogger.info(LOG_TAG, "Trying to add account");

        if (onboardingService.hasUserName()) {
            Account account = new Account(accountName, accountType);
            // addAccountExplicitly returns false if the account already exists or cannot be added.
            // In that case the flag stays false.
            boolean result = accountManager.addAccountExplicitly(account, null, null);
            if (result) {
                WiccaLogger.info(LOG_TAG, "Account added Successfully");
                kvStore.putBoolean(ACCOUNT_ADDED_KEY, true);
            } else {
                WiccaLogger.info(LOG_TAG, "Failed to add acoount");
            }
        } else {
            WiccaLogger.info(LOG_TAG, "Not signed into Ringo, account not added");
        }
    }

    public void removeAccount(String accountName, String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(accountName, accountType);
        // The removal is asynchronous and has no callback, so the flag is cleared without waiting
        // for the outcome.
        accountManager.removeAccount(account, null, null);
        kvStore.putBoolean(ACCOUNT_ADDED_KEY, false);
    }

    public boolean isAccountAdded() {
        return kvStore.getBoolean(ACCOUNT_ADDED_KEY);
    }
}
