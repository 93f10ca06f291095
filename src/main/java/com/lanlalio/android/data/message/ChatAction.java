/*
 * Maps each room event to a string resource and formats it with a name and extra text as the
 * resource's two format arguments.
 */
package com.lanlalio.android.data.message;

import android.content.Context;

import com.omerta.lanlalio.R;

/**
 * Room events shown as action lines.
 */
public enum ChatAction {
    join(R.string.action_join), leave(R.string.action_leave), kick(R.string.action_kick), ban(R.string.action_ban);

    private final int textId;

    ChatAction(int textId) {
        this.textId = textId;
    }

    public String getText(Context context, String name, String text) {
        return context.getString(textId, name, text);
    }
}
