/*
 * Reads the chats' keyboard-hiding choice from the default shared preferences.
 */
package com.lanlalio.android.data;

import android.preference.PreferenceManager;

/**
 * Settings read from the default shared preferences.
 */
public class SettingsManager {

    public enum ChatsHideKeyboard {
        always, landscape, never
    }

    public static ChatsHideKeyboard chatsHideKeyboard() {
        // Falls back to landscape when unset. valueOf throws IllegalArgumentException if the
        // stored string matches no constant name exactly.
        return ChatsHideKeyboard.valueOf(PreferenceManager.getDefaultSharedPreferences(Application.getInstance())
                .getString("chats_hide_keyboard", ChatsHideKeyboard.landscape.name()));
    }
}
