/*
 * Fixed snapshot of one room occupant, built by RoomChat.getOccupants. Ordering compares nicknames
 * only.
 */
package com.lanlalio.android.data.extension.muc;

import com.lanlalio.android.data.roster.StatusMode;
import com.lanlalio.xmpp.muc.Affiliation;
import com.lanlalio.xmpp.muc.Role;

/**
 * A room occupant; ordered by nickname.
 */
public class Occupant implements Comparable<Occupant> {

    private final String nickname;
    private final String jid;
    private final Affiliation affiliation;
    private final Role role;
    private final StatusMode statusMode;

    public Occupant(String nickname, String jid, Affiliation affiliation, Role role, StatusMode statusMode) {
        this.nickname = nickname;
        this.jid = jid;
        this.affiliation = affiliation;
        this.role = role;
        this.statusMode = statusMode;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * The real JID when the room shows it, else the occupant's room address.
     */
    public String getJid() {
        return jid;
    }

    public Affiliation getAffiliation() {
        return affiliation;
    }

    public Role getRole() {
        return role;
    }

    public StatusMode getStatusMode() {
        return statusMode;
    }

    @Override
    public int compareTo(Occupant another) {
        // Case-sensitive String order, so "Z" sorts before "a". Two occupants with equal nicknames
        // compare as equal.
        return nickname.compareTo(another.nickname);
    }
}
