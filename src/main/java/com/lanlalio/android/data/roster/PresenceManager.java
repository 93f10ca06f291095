/*
 * Reads contact presence from the roster of an account's connection and sends subscription
 * requests. With no account or no connection, every user reads as unavailable.
 */
package com.lanlalio.android.data.roster;

import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.account.AccountItem;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.connection.ConnectionManager;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Presence of contacts and subscription requests.
 */
public class PresenceManager {

    private static PresenceManager instance;

    public static PresenceManager getInstance() {
        return instance;
    }

    public PresenceManager() {
        instance = this;
    }

    /**
     * An address that fails stringprep is rethrown as NetworkException, the same type
     * ConnectionManager.sendPacket throws, so callers handle one exception.
     */
    public void requestSubscription(String account, String user) throws NetworkException {
        try {
            ConnectionManager.getInstance().sendPacket(account, StanzaBuilder.buildPresence()
                    .ofType(Presence.Type.subscribe).to(JidCreate.bareFrom(user)).build());
        } catch (XmppStringprepException e) {
            throw new NetworkException(e);
        }
    }

    public StatusMode getStatusMode(String account, String user) {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        if (accountItem == null || accountItem.getConnection() == null)
            return StatusMode.unavailable;
        // Presence is looked up by bare address, which gives the roster's presence across the
        // user's resources; an invalid address throws unchecked here.
        return StatusMode.createStatusMode(Roster.getInstanceFor(accountItem.getConnection())
                .getPresence(JidCreate.bareFromOrThrowUnchecked(user)));
    }
}
