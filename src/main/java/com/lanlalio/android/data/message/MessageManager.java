/*
 * Keeps every chat keyed by account and bare user and routes XMPP messages into them. onConnection
 * must run for each new connection: it hooks chat and error messages and delivery receipts, and
 * each callback moves to the UI thread before touching chats. An incoming body creates the chat on
 * first contact, is appended, notifies unless that chat is on screen, and then every
 * OnChatChangedListener is told.
 */
package com.lanlalio.android.data.message;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.notification.NotificationManager;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.jid.Jid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chats of all accounts, rooms included, and the one that is open on screen.
 */
public class MessageManager {

    private static MessageManager instance;

    /**
     * Insertion-ordered, so getChats lists chats in the order they were first added; a key is the
     * account and user joined by a space.
     */
    private final Map<String, AbstractChat> chats = new LinkedHashMap<>();
    /**
     * Key of the chat on screen, or null; onMessage compares against it to skip notifications.
     */
    private String visibleChat;

    public static MessageManager getInstance() {
        return instance;
    }

    /**
     * The constructor publishes itself as the shared instance, so getInstance returns null until
     * one is built.
     */
    public MessageManager() {
        instance = this;
    }

    private static String key(String account, String user) {
        return account + " " + user;
    }

    public synchronized AbstractChat getChat(String account, String user) {
        return chats.get(key(account, user));
    }

    public synchronized Collection<AbstractChat> getChats() {
        return new ArrayList<>(chats.values());
    }

    public synchronized void addChat(AbstractChat chat) {
        chats.put(key(chat.getAccount(), chat.getUser()), chat);
    }

    public synchronized void removeChat(AbstractChat chat) {
        chats.remove(key(chat.getAccount(), chat.getUser()));
    }

    public synchronized void removeAccount(String account) {
        for (Iterator<AbstractChat> it = chats.values().iterator(); it.hasNext(); )
            if (it.next().getAccount().equals(account))
                it.remove();
    }

    public List<MessageItem> getMessages(String account, String user) {
        AbstractChat chat = getChat(account, user);
        // An unknown chat yields an empty immutable list rather than null.
        return chat == null ? Collections.<MessageItem>emptyList() : chat.getMessages();
    }

    public void sendMessage(String account, String user, String text) {
        AbstractChat chat = getChat(account, user);
        // Sending to a user without a chat starts a one-to-one chat first.
        if (chat == null) {
            chat = new RegularChat(account, user);
            addChat(chat);
        }
        chat.sendMessage(text);
        // Listeners are told even when sending failed, since RegularChat catches the network error
        // and leaves the item unsent.
        onChatChanged(account, user, false);
    }

    public void setVisibleChat(String account, String user) {
        visibleChat = key(account, user);
    }

    public void removeVisibleChat() {
        visibleChat = null;
    }

    public void onConnection(final String account, XMPPConnection connection) {
        // The stanza is handled on the UI thread, not the connection's thread; only chat and error
        // messages pass the filter.
        connection.addSyncStanzaListener(new StanzaListener() {
            public void processStanza(final Stanza stanza) {
                Application.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        onMessage(account, (Message) stanza);
                    }
                });
            }
        }, new OrFilter(MessageTypeFilter.CHAT, MessageTypeFilter.ERROR));
        DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        // Peers asking for a receipt always get one, and outgoing messages ask for one; a returned
        // receipt marks the matching sent item delivered.
        receiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receiptManager.autoAddDeliveryReceiptRequests();
        receiptManager.addReceiptReceivedListener(new ReceiptReceivedListener() {
            public void onReceiptReceived(final Jid from, Jid to, final String receiptId, Stanza receipt) {
                Application.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        // The receipt's sender is the peer, so its bare address selects the chat,
                        // and the receipt id is compared against the stored tags.
                        MessageItem messageItem = findSent(account, from, receiptId);
                        if (messageItem != null) {
                            messageItem.setDelivered();
                            onChatChanged(account, messageItem.getChat().getUser(), false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Scans a copy of the chat for the item whose tag equals the stanza id; a null id or an
     * unknown chat gives null.
     */
    private MessageItem findSent(String account, Jid from, String stanzaId) {
        for (MessageItem messageItem : getMessages(account, from.asBareJid().toString()))
            if (stanzaId != null && stanzaId.equals(messageItem.getTag()))
                return messageItem;
        return null;
    }

    private void onMessage(String account, Message message) {
        String user = message.getFrom().asBareJid().toString();
        // An error reply carries the failed message's id, so the sent item is marked failed;
        // replies matching no item are dropped.
        if (message.getType() == Message.Type.error) {
            MessageItem messageItem = findSent(account, message.getFrom(), message.getStanzaId());
            if (messageItem != null) {
                messageItem.setError();
                onChatChanged(account, user, false);
            }
            return;
        }
        // Messages without a body add no line.
        if (message.getBody() == null)
            return;
        AbstractChat chat = getChat(account, user);
        if (chat == null) {
            chat = new RegularChat(account, user);
            addChat(chat);
        }
        // A delay stamp comes from delayed or offline delivery and stays apart from timestamp, the
        // local arrival time.
        DelayInformation delay = DelayInformation.from(message);
        Date delayTimestamp = delay == null ? null : delay.getStamp();
        MessageItem messageItem = new MessageItem(chat, message.getFrom().getResourceOrEmpty().toString(),
                message.getBody(), true, delayTimestamp, null);
        chat.addMessage(messageItem);
        if (!key(account, user).equals(visibleChat))
            NotificationManager.getInstance().onMessage(messageItem);
        onChatChanged(account, user, true);
    }

    /**
     * Calls listeners on the calling thread; the callbacks above call it from the UI thread, and
     * direct callers must do the same to keep the listener's main-thread promise.
     */
    public void onChatChanged(final String account, final String user, final boolean incoming) {
        for (OnChatChangedListener listener : Application.getInstance().getUIListeners(OnChatChangedListener.class))
            listener.onChatChanged(account, user, incoming);
    }
}
