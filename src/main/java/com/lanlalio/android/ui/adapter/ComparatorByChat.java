/*
 * Orders contacts for a contact list: a contact with an active chat, found through MessageManager
 * by account and user, comes before one without. Two active chats are ordered by ChatComparator,
 * and any remaining tie, including two contacts with no active chat, falls back to the name order
 * inherited from ComparatorByName.
 */
package com.lanlalio.android.ui.adapter;

import com.lanlalio.android.data.message.AbstractChat;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.roster.AbstractContact;

/**
 * Compare contacts with active chat.
 */
public class ComparatorByChat extends ComparatorByName {
    /**
     * Shared instance; compare here reads no instance fields, so one object can serve every
     * caller.
     */
    public final static ComparatorByChat COMPARATOR_BY_CHAT = new ComparatorByChat();

    @Override
    public int compare(AbstractContact object1, AbstractContact object2) {
        MessageManager messageManager = MessageManager.getInstance();
        AbstractChat chat1 = messageManager.getChat(object1.getAccount(), object1.getUser());
        AbstractChat chat2 = messageManager.getChat(object2.getAccount(), object2.getUser());
        boolean isActiveChat1 = chat1 != null && chat1.isActive();
        boolean isActiveChat2 = chat2 != null && chat2.isActive();

        // Active chats are higher.
        if (isActiveChat1 && !isActiveChat2)
            return -1;
        if (!isActiveChat1 && isActiveChat2)
            return 1;

        // Compare chats last time
        if (isActiveChat1) {
            // Reached only when both chats are active, so neither chat is null here.
            int result = ChatComparator.CHAT_COMPARATOR.compare(chat1, chat2);
            if (result != 0)
                return result;
        }

        // Compare by name
        return super.compare(object1, object2);
    }
}
