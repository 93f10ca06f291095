/*
 * Holds one chat's messages in arrival order behind the chat's own lock, while subclasses decide
 * whether the chat is active and how text goes out. Readers get copies, and the last added message
 * supplies the time that ChatComparator sorts by.
 */
package com.lanlalio.android.data.message;

import com.lanlalio.android.data.entity.BaseEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A conversation with a user or a room and its messages, oldest first.
 */
public abstract class AbstractChat extends BaseEntity {

    /**
     * Only appended to under this object's lock, so the last element is always the newest by
     * arrival.
     */
    private final List<MessageItem> messages = new ArrayList<>();

    protected AbstractChat(String account, String user) {
        super(account, user);
    }

    public abstract boolean isActive();

    public abstract void sendMessage(String text);

    /**
     * Returns a copy, so callers can iterate while new messages are added on the same chat.
     */
    public synchronized List<MessageItem> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void addMessage(MessageItem messageItem) {
        messages.add(messageItem);
    }

    /**
     * The time of the last message, or null without messages.
     */
    public synchronized Date getLastTime() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).getTimestamp();
    }
}
