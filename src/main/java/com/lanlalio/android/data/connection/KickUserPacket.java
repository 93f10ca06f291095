/*
 * Builds a XEP-0045 admin IQ of type set, addressed to the room, that sets an occupant's role to
 * none. The nickname is looked up at construction among the room's current occupants, so it
 * reflects that moment.
 */
package com.lanlalio.android.data.connection;

import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.extension.muc.Occupant;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MUCRole;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * XEP-0045 kick: role none for the nickname of the room's occupant with the given jid.
 */
public class KickUserPacket extends MUCAdmin {

    private final String nickname;

    public KickUserPacket(String jid, String account, String room) {
        setType(IQ.Type.set);
        setTo(JidCreate.bareFromOrThrowUnchecked(room));
        String nickname = null;
        // Compares against the jid string as Occupant reports it. If several occupants match, the
        // last one wins; with no match, nickname stays null.
        for (Occupant occupant : MUCManager.getInstance().getOccupants(account, room))
            if (jid.equals(occupant.getJid()))
                nickname = occupant.getNickname();
        this.nickname = nickname;
    }

    public void setReason(String reason) {
        try {
            // Roles apply to the occupant in the room, so the item names the occupant by nickname
            // rather than by jid.
            addItem(new MUCItem(MUCRole.none, Resourcepart.from(nickname), reason));
        } catch (XmppStringprepException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
