/*
 * Connects the app to the system account framework. Adding an account returns an intent for
 * OmertaSignInActivity instead of creating the account here. Confirming credentials returns null,
 * and every other operation throws UnsupportedOperationException. One instance is cached and tied
 * to the current Application object.
 */
package com.lanlalio.android.data.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.ui.OmertaSignInActivity;

/**
 * System account authenticator: adding an account opens the sign-in screen.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private static AccountAuthenticator instance;

    private final Context context;

    public static AccountAuthenticator getInstance() {
        // The instance is rebuilt whenever the cached one holds a context other than the current
        // Application. This way an earlier Application object is never reused as its context.
        if (instance == null || instance.context != Application.getInstance())
            instance = new AccountAuthenticator(Application.getInstance());
        return instance;
    }

    private AccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle bundle = new Bundle();
        // KEY_INTENT makes the framework start the sign-in screen; this method itself adds no
        // account.
        bundle.putParcelable(android.accounts.AccountManager.KEY_INTENT, new Intent(context, OmertaSignInActivity.class));
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Unsupported operations throw instead of returning a Bundle, so framework callers of
        // these operations get an error.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
