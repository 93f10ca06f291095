/*
 * Wraps the Smack roster of each account's connection. onConnection must run for every new
 * connection: it accepts all subscription requests and turns any roster or presence change into a
 * UI-thread call to every OnContactChangedListener. Reads find the roster through AccountManager
 * and give empty or fallback results while an account has no connection. Creating and removing
 * contacts needs a connected account, runs through the account's execute method and reports
 * failures back on the UI thread.
 */
package com.lanlalio.android.data.roster;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.account.AccountItem;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.connection.ConnectionManager;
import com.lanlalio.android.data.entity.BaseEntity;
import com.lanlalio.android.data.extension.muc.RoomChat;
import com.lanlalio.android.data.extension.muc.RoomContact;
import com.lanlalio.android.data.message.AbstractChat;
import com.lanlalio.android.data.message.ChatContact;
import com.lanlalio.android.data.message.MessageManager;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jxmpp.jid.Jid;
import org.jxmpp.jid.impl.JidCreate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The rosters of all accounts. Subscription requests are accepted, since no screen answers them.
 */
public class RosterManager {

    private static RosterManager instance;

    public static RosterManager getInstance() {
        return instance;
    }

    public RosterManager() {
        instance = this;
    }

    public void onConnection(String account, XMPPConnection connection) {
        Roster roster = Roster.getInstanceFor(connection);
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // All four events trigger the same full refresh; the changed addresses are not passed on.
        roster.addRosterListener(new RosterListener() {
            public void entriesAdded(Collection<Jid> addresses) {
                onContactsChanged();
            }

            public void entriesUpdated(Collection<Jid> addresses) {
                onContactsChanged();
            }

            public void entriesDeleted(Collection<Jid> addresses) {
                onContactsChanged();
            }

            public void presenceChanged(Presence presence) {
                onContactsChanged();
            }
        });
        roster.addRosterLoadedListener(new RosterLoadedListener() {
            public void onRosterLoaded(Roster roster) {
                onContactsChanged();
            }

            // A failed load triggers no refresh, and isRosterReceived stays false.
            public void onRosterLoadingFailed(Exception exception) {
            }
        });
    }

    /**
     * Null when the account is unknown or has no connection; callers treat null as no roster.
     */
    private Roster getRoster(String account) {
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        return accountItem == null || accountItem.getConnection() == null ? null
                : Roster.getInstanceFor(accountItem.getConnection());
    }

    private RosterEntry getEntry(String account, String user) {
        Roster roster = getRoster(account);
        // An invalid user address throws unchecked here rather than returning null.
        return roster == null ? null : roster.getEntry(JidCreate.bareFromOrThrowUnchecked(user));
    }

    /**
     * Lists every roster entry of every account; accounts without a roster add nothing, and a user
     * on two accounts appears twice.
     */
    public Collection<RosterContact> getContacts() {
        Collection<RosterContact> contacts = new ArrayList<>();
        for (String account : AccountManager.getInstance().getAccounts()) {
            Roster roster = getRoster(account);
            if (roster != null)
                for (RosterEntry entry : roster.getEntries())
                    contacts.add(new RosterContact(account, entry.getJid().toString(), entry.getName()));
        }
        return contacts;
    }

    public String getName(String account, String user) {
        RosterEntry entry = getEntry(account, user);
        // Goes through RosterContact so an empty nickname falls back the same way; no entry gives
        // the user itself.
        return entry == null ? user : new RosterContact(account, user, entry.getName()).getName();
    }

    /**
     * A room, a roster entry, or else a plain chat contact; never null.
     */
    public AbstractContact getBestContact(String account, String user) {
        // Rooms win: a user that has a room chat becomes a room contact even if it is also in the
        // roster.
        AbstractChat chat = MessageManager.getInstance().getChat(account, user);
        if (chat instanceof RoomChat)
            return new RoomContact((RoomChat) chat);
        RosterEntry entry = getEntry(account, user);
        if (entry != null)
            return new RosterContact(account, user, entry.getName());
        return new ChatContact(account, user);
    }

    public Collection<String> getGroups(String account) {
        Collection<String> groups = new ArrayList<>();
        Roster roster = getRoster(account);
        if (roster != null)
            for (RosterGroup group : roster.getGroups())
                groups.add(group.getName());
        return groups;
    }

    public void createContact(final String account, final String user, final String name,
                              final Collection<String> groups) throws NetworkException {
        // Resolved on the caller's thread, so a NetworkException from ConnectionManager reaches
        // the caller directly; failures of the request itself arrive later through onError.
        final Roster roster = getConnectedRoster(account);
        // The roster request waits for the server's reply, so it runs through the account's
        // execute method.
        AccountManager.getInstance().getAccount(account).execute(new Runnable() {
            public void run() {
                try {
                    roster.createItem(JidCreate.bareFrom(user), name, groups.toArray(new String[0]));
                } catch (Exception e) {
                    onError(e);
                }
            }
        });
    }

    public void removeContact(final String account, final String user) throws NetworkException {
        final Roster roster = getConnectedRoster(account);
        final RosterEntry entry = getEntry(account, user);
        // A user not in the roster fails at once with a NetworkException instead of in the
        // background.
        if (entry == null)
            throw new NetworkException("Not in the roster: " + user);
        AccountManager.getInstance().getAccount(account).execute(new Runnable() {
            public void run() {
                try {
                    roster.removeEntry(entry);
                } catch (Exception e) {
                    onError(e);
                }
            }
        });
    }

    public boolean isRosterReceived(String account) {
        Roster roster = getRoster(account);
        // True only once the roster of a connected account has loaded.
        return roster != null && roster.isLoaded();
    }

    private Roster getConnectedRoster(String account) throws NetworkException {
        return Roster.getInstanceFor(ConnectionManager.getInstance().getConnectedAccount(account).getConnection());
    }

    /**
     * Wraps the failure and passes it to Application on the UI thread, because the callers run
     * inside the account's execute method.
     */
    private void onError(final Exception e) {
        Application.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                Application.getInstance().onError(new NetworkException(e));
            }
        });
    }

    /**
     * Roster callbacks arrive on Smack's threads, so listener calls are posted to the UI thread;
     * the collection passed is always empty.
     */
    private void onContactsChanged() {
        Application.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                Collection<BaseEntity> entities = Collections.emptyList();
                for (OnContactChangedListener listener : Application.getInstance().getUIListeners(OnContactChangedListener.class))
                    listener.onContactsChanged(entities);
            }
        });
    }
}
