/*
 * Presents a chat's account and user as a contact for users with no roster entry;
 * RosterManager.getBestContact falls back to it.
 */
package com.lanlalio.android.data.message;

import com.lanlalio.android.data.roster.AbstractContact;

/**
 * A contact known only through a chat.
 */
public class ChatContact extends AbstractContact {

    public ChatContact(AbstractChat abstractChat) {
        this(abstractChat.getAccount(), abstractChat.getUser());
    }

    public ChatContact(String account, String user) {
        super(account, user);
    }
}
