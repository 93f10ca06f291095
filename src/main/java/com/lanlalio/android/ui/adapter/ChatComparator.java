/*
 * Sorts chats newest first by last message time through one shared stateless instance.
 */
package com.lanlalio.android.ui.adapter;

import com.lanlalio.android.data.message.AbstractChat;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders chats by their last message, newest first; chats without messages last.
 */
public class ChatComparator implements Comparator<AbstractChat> {

    public static final ChatComparator CHAT_COMPARATOR = new ChatComparator();

    @Override
    public int compare(AbstractChat object1, AbstractChat object2) {
        Date time1 = object1.getLastTime();
        Date time2 = object2.getLastTime();
        // Trace: two nulls give 0, a null against a time gives 1 so the empty chat sorts after,
        // and two times compare in reverse so the later one comes first.
        if (time1 == null || time2 == null)
            return time1 == time2 ? 0 : time1 == null ? 1 : -1;
        return time2.compareTo(time1);
    }
}
