/*
 * Builds an admin IQ of type set, addressed to the room's bare address. The outcast item is added
 * only by setReason, so until it is called the packet holds no item.
 */
package com.lanlalio.android.data.connection;

import com.lanlalio.xmpp.address.Jid;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.muc.packet.MUCItem;
import org.jxmpp.jid.impl.JidCreate;

/**
 * XEP-0045 ban: affiliation outcast for the bare address of the given jid.
 */
public class BanUserPacket extends MUCAdmin {

    private final String jid;

    public BanUserPacket(String jid, String account, String room) {
        setType(IQ.Type.set);
        setTo(JidCreate.bareFromOrThrowUnchecked(room));
        this.jid = jid;
    }

    public void setReason(String reason) {
        // Each call appends one more item, so calling it twice lists the user twice.
        addItem(new MUCItem(MUCAffiliation.outcast, JidCreate.bareFromOrThrowUnchecked(Jid.getBareAddress(jid)), reason));
    }
}
