/*
 * Loader that copies one chat's messages from MessageManager on a background thread.
 * onStartLoading always forces a new load instead of reusing a cached result.
 */
package com.lanlalio.android.data.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lanlalio.android.data.message.MessageItem;
import com.lanlalio.android.data.message.MessageManager;

import java.util.ArrayList;

/**
 * Loads the messages of one chat.
 */
public class ChatLoader extends AsyncTaskLoader<ArrayList<MessageItem>> {

    private final String account;
    private final String user;

    public ChatLoader(Context context, String account, String user) {
        super(context);
        this.account = account;
        this.user = user;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ArrayList<MessageItem> loadInBackground() {
        // Copied into a new list, so the UI gets a snapshot that later changes to the chat do not
        // alter.
        return new ArrayList<>(MessageManager.getInstance().getMessages(account, user));
    }
}
