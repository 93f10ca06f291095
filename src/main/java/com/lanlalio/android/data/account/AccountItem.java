/*
 * Holds one account's address, password, state and XMPP connection. connect and disconnect queue
 * their work on a single-thread executor. As a result, setup, teardown and any job passed to
 * execute run one at a time, in submission order. Every state change goes through setState, which
 * notifies AccountManager and, through it, the UI listeners on the main thread.
 */
package com.lanlalio.android.data.account;

import com.lanlalio.android.data.connection.ConnectionState;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.roster.RosterManager;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One account and its XMPP connection. Network work runs on the account's own thread.
 */
public class AccountItem {

    private final String account;
    private final String password;
    /**
     * One thread per account, so a disconnect queued after a connect runs only after that connect
     * attempt has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the account thread writes it while other threads read it, such as
     * getCommonState.
     */
    private volatile ConnectionState state = ConnectionState.offline;
    private volatile XMPPTCPConnection connection;

    AccountItem(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public ConnectionState getState() {
        return state;
    }

    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

    /**
     * Called from both the caller's thread and the account thread; onAccountChanged moves the
     * notification to the main thread.
     */
    private void setState(ConnectionState state) {
        this.state = state;
        AccountManager.getInstance().onAccountChanged(account);
    }

    void connect() {
        // Set to connecting before the work is queued, so the UI shows progress at once.
        setState(ConnectionState.connecting);
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The address is split at "@", so "user@host" gives username "user" and host
                    // "host" as domain and host. An address without "@" fails at parts[1], and the
                    // catch leaves it offline.
                    String[] parts = account.split("@");
                    connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                            .setUsernameAndPassword(parts[0], password)
                            .setXmppDomain(parts[1]).setHost(parts[1]).setPort(5222)
                            .setResource("LanlaLio-" + UUID.randomUUID().toString().substring(0, 8))
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
                    // Only a close on error flips the state here; a normal close is handled by
                    // disconnect.
                    connection.addConnectionListener(new ConnectionListener() {
                        @Override
                        public void connectionClosedOnError(Exception e) {
                            setState(ConnectionState.offline);
                        }
                    });
                    // The managers get the connection before connect and login run, so they see it
                    // before any traffic on it.
                    RosterManager.getInstance().onConnection(account, connection);
                    MessageManager.getInstance().onConnection(account, connection);
                    connection.connect().login();
                    // Reached only after login has returned without throwing.
                    setState(ConnectionState.connected);
                } catch (Exception e) {
                    // Any failure, including a rejected login, ends in the offline state.
                    e.printStackTrace();
                    setState(ConnectionState.offline);
                }
            }
        });
    }

    void disconnect() {
        execute(new Runnable() {
            @Override
            public void run() {
                // Null when connect never got as far as building a connection.
                if (connection != null)
                    connection.disconnect();
                setState(ConnectionState.offline);
            }
        });
    }
}
