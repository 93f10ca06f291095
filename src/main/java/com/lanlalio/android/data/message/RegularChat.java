/*
 * Sends plain chat messages to one user's bare address and records each one as an outgoing item
 * before the network send.
 */
package com.lanlalio.android.data.message;

import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.connection.ConnectionManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jxmpp.jid.impl.JidCreate;

import java.util.UUID;

/**
 * A one-to-one chat; it is active once it exists.
 */
public class RegularChat extends AbstractChat {

    public RegularChat(String account, String user) {
        super(account, user);
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void sendMessage(String text) {
        // A random UUID becomes the stanza id and the item's tag, so receipts and error replies
        // can find the item later.
        Message message = StanzaBuilder.buildMessage(UUID.randomUUID().toString()).ofType(Message.Type.chat)
                .to(JidCreate.bareFromOrThrowUnchecked(user)).setBody(text).build();
        MessageItem messageItem = new MessageItem(this, null, text, false, null, null);
        messageItem.setTag(message.getStanzaId());
        // Added before sending, so the line shows even when the send throws; it then simply stays
        // unsent.
        addMessage(messageItem);
        try {
            ConnectionManager.getInstance().sendPacket(account, message);
            messageItem.setSent();
        } catch (NetworkException e) {
            e.printStackTrace();
        }
    }
}
