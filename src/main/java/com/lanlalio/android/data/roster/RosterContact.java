/*
 * A roster entry with its nickname; a null or empty nickname falls back to the user.
 */
package com.lanlalio.android.data.roster;

/**
 * An entry of the account's roster.
 */
public class RosterContact extends AbstractContact {

    private final String name;

    public RosterContact(String account, String user, String name) {
        super(account, user);
        this.name = name;
    }

    @Override
    public String getName() {
        return name == null || name.isEmpty() ? user : name;
    }
}
