/*
 * Callback that MessageManager calls for each registered UI listener; incoming is true only for a
 * newly received message.
 */
package com.lanlalio.android.data.message;

public interface OnChatChangedListener {
    /**
     * Called on the main thread when a chat got a message or changed its state.
     */
    void onChatChanged(String account, String user, boolean incoming);
}
