/*
 * Converts a Smack presence into the app's statuses; the declaration order is the status level, so
 * reordering the constants changes the shown icon.
 */
package com.lanlalio.android.data.roster;

import org.jivesoftware.smack.packet.Presence;

/**
 * Presence as the app shows it; the level picks the picture of ic_status.
 */
public enum StatusMode {
    chat, available, away, xa, dnd, unavailable;

    public int getStatusLevel() {
        return ordinal();
    }

    public boolean isOnline() {
        return this != unavailable;
    }

    public static StatusMode createStatusMode(Presence presence) {
        // A missing or unavailable presence maps to unavailable; any mode other than chat, away,
        // xa or dnd maps to available.
        if (presence == null || !presence.isAvailable())
            return unavailable;
        switch (presence.getMode()) {
            case chat:
                return chat;
            case away:
                return away;
            case xa:
                return xa;
            case dnd:
                return dnd;
            default:
                return available;
        }
    }
}
