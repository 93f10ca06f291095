/*
 * An account kind given by a server name. addAccount appends it to a user that has no "@".
 */
package com.lanlalio.android.data.account;

/**
 * A kind of account, given by the server that a user without "@" belongs to.
 */
public class AccountType {

    private final String server;

    public AccountType(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }
}
