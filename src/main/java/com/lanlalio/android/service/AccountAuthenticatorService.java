/*
 * Bound service that gives the system the shared AccountAuthenticator's binder, but only when the
 * bind intent carries the authenticator action.
 */
package com.lanlalio.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lanlalio.android.data.account.AccountAuthenticator;

public class AccountAuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Any other action gets a null binder, so that bind yields no interface.
        return intent.getAction().equals(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT) ?
                AccountAuthenticator.getInstance().getIBinder() : null;
    }
}
