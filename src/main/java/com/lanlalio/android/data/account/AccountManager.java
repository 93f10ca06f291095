/*
 * Keeps the accounts in insertion order, loaded from the "accounts" preferences file. In that file
 * each key is an address and each value a stored password. The constructor publishes the singleton
 * and builds an AccountItem per entry, and Application then calls connectAll. Adding or removing
 * an account updates both the preferences and the map. Connection state flows back from each
 * AccountItem through onAccountChanged to the UI listeners on the main thread.
 */
package com.lanlalio.android.data.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.connection.ConnectionManager;
import com.lanlalio.android.data.connection.ConnectionState;
import com.lanlalio.android.data.message.MessageManager;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The XMPP accounts, kept in shared preferences (address to password) and connected at every start.
 */
public class AccountManager {

    private static AccountManager instance;

    private final SharedPreferences preferences;
    /**
     * LinkedHashMap keeps load and add order, which getAccount() uses to pick the first account.
     */
    private final Map<String, AccountItem> accounts = new LinkedHashMap<>();
    private final List<AccountType> accountTypes = Collections.singletonList(new AccountType("chat.example"));

    public static AccountManager getInstance() {
        return instance;
    }

    public AccountManager(Application application) {
        instance = this;
        // Read once here. Later edits use apply, which writes in the background.
        preferences = application.getSharedPreferences("accounts", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
            accounts.put(entry.getKey(), new AccountItem(entry.getKey(), (String) entry.getValue()));
    }

    public void connectAll() {
        // Each connect returns at once, after queueing its work on the account's own thread.
        for (AccountItem accountItem : accounts.values())
            accountItem.connect();
    }

    public void disconnectAll() {
        for (AccountItem accountItem : accounts.values())
            accountItem.disconnect();
    }

    /**
     * A copy, so callers may remove accounts while they iterate.
     */
    public Collection<String> getAccounts() {
        return new ArrayList<>(accounts.keySet());
    }

    public AccountItem getAccount(String account) {
        // A null address returns null without a lookup.
        return account == null ? null : accounts.get(account);
    }

    /**
     * The first account, or null.
     */
    public String getAccount() {
        return accounts.isEmpty() ? null : accounts.keySet().iterator().next();
    }

    public String addAccount(String user, String password, AccountType accountType, boolean syncable,
                             boolean storePassword, boolean useOrbot) {
        // With server "host", "name" becomes "name@host", while "name@other" is kept as given.
        String account = user.contains("@") ? user : user + "@" + accountType.getServer();
        // With storePassword false an empty string is saved. The current session still connects
        // with the given password.
        preferences.edit().putString(account, storePassword ? password : "").apply();
        // An existing account with the same address is disconnected and replaced by a fresh item.
        if (accounts.containsKey(account))
            accounts.get(account).disconnect();
        AccountItem accountItem = new AccountItem(account, password);
        accounts.put(account, accountItem);
        accountItem.connect();
        return account;
    }

    public void removeAccount(String account) {
        AccountItem accountItem = accounts.remove(account);
        // An unknown address does nothing.
        if (accountItem == null)
            return;
        // Removed from preferences so the next start does not load it again.
        preferences.edit().remove(account).apply();
        accountItem.disconnect();
        MessageManager.getInstance().removeAccount(account);
    }

    public List<AccountType> getAccountTypes() {
        return accountTypes;
    }

    public String getNickName(String account) {
        return account;
    }

    public CommonState getCommonState() {
        if (accounts.isEmpty())
            return CommonState.empty;
        CommonState state = CommonState.offline;
        for (AccountItem accountItem : accounts.values()) {
            // Any connected account makes the result online at once. Otherwise any connecting
            // account gives connecting. For example, one offline and one connecting account give
            // connecting; all offline gives offline.
            if (accountItem.getState() == ConnectionState.connected)
                return CommonState.online;
            if (accountItem.getState() == ConnectionState.connecting)
                state = CommonState.connecting;
        }
        return state;
    }

    /**
     * Every connected account shows itself as extended away.
     */
    public void goXa() {
        // Iterates over a copy. Accounts that are not connected make sendPacket throw, and they
        // are skipped.
        for (String account : getAccounts())
            try {
                ConnectionManager.getInstance().sendPacket(account, StanzaBuilder.buildPresence()
                        .ofType(Presence.Type.available).setMode(Presence.Mode.xa).build());
            } catch (NetworkException e) {
                // An account that is not connected has no presence to change.
            }
    }

    void onAccountChanged(final String account) {
        // Posted to the main thread. Listeners get a one-element list holding this address.
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (OnAccountChangedListener listener : Application.getInstance().getUIListeners(OnAccountChangedListener.class))
                    listener.onAccountsChanged(Collections.singletonList(account));
            }
        });
    }
}
