/*
 * Group chat bound to one room address and nickname. setMultiUserChat attaches Smack listeners
 * that turn room messages and occupant events into MessageItems. Every added item and every change
 * in join state is announced through MessageManager.onChatChanged on the main thread. The chat is
 * active only from a successful join until it is kicked or banned. multiUserChat and joined are
 * volatile because the account and connection threads write them while the main thread reads them.
 */
package com.lanlalio.android.data.extension.muc;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.message.AbstractChat;
import com.lanlalio.android.data.message.ChatAction;
import com.lanlalio.android.data.message.MessageItem;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.roster.StatusMode;
import com.lanlalio.xmpp.muc.Affiliation;
import com.lanlalio.xmpp.muc.Role;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * A group chat; active while joined. Occupant events become action lines.
 */
public class RoomChat extends AbstractChat {

    private final String nickname;
    private final String password;
    private volatile MultiUserChat multiUserChat;
    private volatile boolean joined;

    RoomChat(String account, String room, String nickname, String password) {
        super(account, room);
        this.nickname = nickname;
        this.password = password;
    }

    String getNickname() {
        return nickname;
    }

    String getPassword() {
        return password;
    }

    MultiUserChat getMultiUserChat() {
        return multiUserChat;
    }

    void setJoined(boolean joined) {
        this.joined = joined;
        // Joining and losing the room both refresh the UI with incoming false.
        onChanged(false);
    }

    @Override
    public boolean isActive() {
        return joined;
    }

    /**
     * Listens to the room once; called from the account's thread before joining.
     */
    void setMultiUserChat(MultiUserChat muc) {
        // Guard for a rejoin with the same MultiUserChat, so a second set of listeners is not
        // added and every line is not duplicated.
        if (multiUserChat == muc)
            return;
        multiUserChat = muc;
        muc.addMessageListener(new MessageListener() {
            public void processMessage(final Message message) {
                // Messages without a body are dropped.
                if (message.getBody() == null)
                    return;
                // Delayed messages, such as room history, keep their original timestamp; all
                // others get null.
                DelayInformation delay = DelayInformation.from(message);
                // The sender is the occupant's nickname: "room@host/nick" gives "nick". A message
                // without a resource gives an empty sender.
                String resource = message.getFrom().getResourceOrEmpty().toString();
                // A message whose sender equals our nickname is the room's echo of our own message
                // and is stored as outgoing.
                add(resource, message.getBody(), !nickname.equals(resource), delay == null ? null : delay.getStamp(), null);
            }
        });
        muc.addParticipantStatusListener(new ParticipantStatusListener() {
            public void joined(EntityFullJid participant) {
                add(participant, "", ChatAction.join);
            }

            public void left(EntityFullJid participant) {
                add(participant, "", ChatAction.leave);
            }

            public void kicked(EntityFullJid participant, Jid actor, String reason) {
                add(participant, reason, ChatAction.kick);
            }

            public void banned(EntityFullJid participant, Jid actor, String reason) {
                add(participant, reason, ChatAction.ban);
            }
        });
        muc.addUserStatusListener(new UserStatusListener() {
            public void kicked(Jid actor, String reason) {
                setJoined(false);
            }

            public void banned(Jid actor, String reason) {
                setJoined(false);
            }
        });
    }

    private void add(EntityFullJid participant, String text, ChatAction action) {
        // A null reason becomes empty text, and occupant events always count as incoming.
        add(participant.getResourcepart().toString(), text == null ? "" : text, true, null, action);
    }

    private void add(String resource, String text, boolean incoming, Date delay, ChatAction action) {
        MessageItem messageItem = new MessageItem(this, resource, text, incoming, delay, action);
        // Marked sent at once, because each of these lines came from the server.
        messageItem.setSent();
        addMessage(messageItem);
        // Passes incoming on to onChatChanged.
        onChanged(incoming);
    }

    private void onChanged(final boolean incoming) {
        // Posted because the Smack listeners call this on connection threads.
        Application.getInstance().runOnUiThread(new Runnable() {
            public void run() {
                MessageManager.getInstance().onChatChanged(account, user, incoming);
            }
        });
    }

    /**
     * The room echoes the message back; that echo becomes the outgoing item.
     */
    @Override
    public void sendMessage(String text) {
        try {
            // Sending while not joined is reported the same way as a failed send.
            if (multiUserChat == null || !joined)
                throw new NetworkException("Not joined: " + user);
            // No local item is added here; the message appears once the room echoes it back.
            multiUserChat.sendMessage(text);
        } catch (Exception e) {
            // The error is reported on the caller's thread.
            Application.getInstance().onError(e instanceof NetworkException ? (NetworkException) e : new NetworkException(e));
        }
    }

    public Collection<Occupant> getOccupants() {
        Collection<Occupant> occupants = new ArrayList<>();
        // Copies the volatile field once, so a concurrent change cannot switch rooms in the middle
        // of the loop.
        MultiUserChat muc = multiUserChat;
        if (muc == null)
            return occupants;
        for (EntityFullJid jid : muc.getOccupants()) {
            org.jivesoftware.smackx.muc.Occupant occupant = muc.getOccupant(jid);
            // Occupants whose details are already gone are skipped.
            if (occupant == null)
                continue;
            // The jid is the real one when the room exposes it, else the room address such as
            // "room@host/nick". Affiliation and Role are matched by constant name, and a name
            // missing from them throws IllegalArgumentException.
            occupants.add(new Occupant(jid.getResourcepart().toString(),
                    occupant.getJid() == null ? jid.toString() : occupant.getJid().toString(),
                    Affiliation.valueOf(occupant.getAffiliation().name()), Role.valueOf(occupant.getRole().name()),
                    StatusMode.createStatusMode(muc.getOccupantPresence(jid))));
        }
        return occupants;
    }
}
