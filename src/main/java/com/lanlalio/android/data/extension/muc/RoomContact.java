/*
 * Presents a room as a contact: its address is the contact's user, and it shows available only
 * while the room chat is joined.
 */
package com.lanlalio.android.data.extension.muc;

import com.lanlalio.android.data.roster.AbstractContact;
import com.lanlalio.android.data.roster.StatusMode;

/**
 * A room as a contact: named by its address, online while joined.
 */
public class RoomContact extends AbstractContact {

    private final RoomChat roomChat;

    public RoomContact(RoomChat roomChat) {
        super(roomChat.getAccount(), roomChat.getUser());
        this.roomChat = roomChat;
    }

    @Override
    public StatusMode getStatusMode() {
        return roomChat.isActive() ? StatusMode.available : StatusMode.unavailable;
    }
}
