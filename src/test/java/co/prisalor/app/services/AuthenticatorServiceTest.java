/*
 * Checks the account authenticator the service exposes. While signed out, asking to add an account
 * of the app's type returns an intent to the splash screen. After a sign-in the same request is
 * refused with an unsupported-operation error, and exactly one account remains.
 */
package co.prisalor.app.services;

import static org.junit.Assert.assertEquals;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import co.prisalor.R;
import co.prisalor.app.SignedInApp;
import co.prisalor.app.ui.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    @Test
    public void addingTheAccountFromTheSystemOpensTheAppUntilSignedInThenIsRefusedForASecondAccount() throws Exception {
        LocalServer.start();
        AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
        AbstractAccountAuthenticator authenticator = (AbstractAccountAuthenticator) service.getAuthenticator();
        String type = service.getString(R.string.account_type);

        // The reply bundle carries an intent rather than an account, so the system would open the
        // app for the user to sign in.
        Intent open = authenticator.addAccount(null, type, null, null, null).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());

        // Signing in here adds the one account of the app's type that the last assertion counts.
        new SignedInApp("1", "415576");
        Bundle refused = authenticator.addAccount(null, type, null, null, null);
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, refused.getInt(AccountManager.KEY_ERROR_CODE));
        assertEquals(1, AccountManager.get(service).getAccountsByType(type).length);
    }
}
