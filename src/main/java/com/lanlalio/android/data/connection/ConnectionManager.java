/*
 * Gateway for outgoing stanzas. It looks the account up in AccountManager and throws
 * NetworkException unless the account's state is connected. Otherwise it sends on that account's
 * connection. Any send failure is wrapped in NetworkException, so callers handle a single
 * exception type.
 */
package com.lanlalio.android.data.connection;

import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.account.AccountItem;
import com.lanlalio.android.data.account.AccountManager;

import org.jivesoftware.smack.packet.Stanza;

/**
 * Sends stanzas on an account's connection.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    public static ConnectionManager getInstance() {
        return instance;
    }

    public ConnectionManager() {
        instance = this;
    }

    public AccountItem getConnectedAccount(String account) throws NetworkException {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        // Unknown and not-yet-connected accounts fail the same way, with the address in the
        // message.
        if (accountItem == null || !accountItem.getState().isConnected())
            throw new NetworkException("Not connected: " + account);
        return accountItem;
    }

    public void sendPacket(String account, Stanza stanza) throws NetworkException {
        AccountItem accountItem = getConnectedAccount(account);
        try {
            // Sends on the caller's thread.
            accountItem.getConnection().sendStanza(stanza);
        } catch (Exception e) {
            throw new NetworkException(e);
        }
    }
}
