/*
 * Records one chat line, incoming or sent, with an arrival time and with flags that MessageManager
 * and RegularChat set as send results, receipts and error replies arrive. The tag ties a sent item
 * to the stanza id that receipts and error replies echo back.
 */
package com.lanlalio.android.data.message;

import android.text.Spannable;

import com.lanlalio.android.utils.Emoticons;

import java.util.Date;

/**
 * One message or action line of a chat.
 */
public class MessageItem {

    private final AbstractChat chat;
    private final String resource;
    private final String text;
    private final boolean incoming;
    /**
     * Set when the item is built, not when the peer sent it; a sender's time for a delayed message
     * is kept in delayTimestamp.
     */
    private final Date timestamp = new Date();
    private final Date delayTimestamp;
    private final ChatAction action;
    private boolean sent;
    private boolean delivered;
    private boolean error;
    private String tag;

    public MessageItem(AbstractChat chat, String resource, String text, boolean incoming, Date delayTimestamp,
                       ChatAction action) {
        this.chat = chat;
        // A null resource becomes empty, so getResource never returns null.
        this.resource = resource == null ? "" : resource;
        this.text = text;
        this.incoming = incoming;
        this.delayTimestamp = delayTimestamp;
        this.action = action;
    }

    public AbstractChat getChat() {
        return chat;
    }

    public String getResource() {
        return resource;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public Spannable getSpannable() {
        return Emoticons.newSpannable(text);
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Date getDelayTimestamp() {
        return delayTimestamp;
    }

    public ChatAction getAction() {
        return action;
    }

    public boolean isSent() {
        // Incoming items always count as sent, so only outgoing items can show as pending.
        return sent || incoming;
    }

    public void setSent() {
        sent = true;
    }

    public boolean isDelivered() {
        return delivered;
    }

    void setDelivered() {
        delivered = true;
    }

    public boolean isError() {
        return error;
    }

    void setError() {
        error = true;
    }

    /**
     * The stanza id of a sent message, null otherwise.
     */
    public String getTag() {
        return tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }
}
