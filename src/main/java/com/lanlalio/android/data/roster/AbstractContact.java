/*
 * Base for anything the lists show as a contact: the name defaults to the user, and each call to
 * getStatusMode asks PresenceManager again.
 */
package com.lanlalio.android.data.roster;

import com.lanlalio.android.data.entity.BaseEntity;

/**
 * A contact as the lists show it.
 */
public abstract class AbstractContact extends BaseEntity {

    protected AbstractContact(String account, String user) {
        super(account, user);
    }

    public String getName() {
        return user;
    }

    public StatusMode getStatusMode() {
        return PresenceManager.getInstance().getStatusMode(account, user);
    }
}
