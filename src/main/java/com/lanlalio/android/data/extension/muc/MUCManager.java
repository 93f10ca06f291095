/*
 * Manages rooms as RoomChat entries among MessageManager's chats. createRoom adds the chat,
 * joinRoom performs the XMPP join on the account's thread, and removeRoom drops the chat and
 * leaves the room. Every lookup goes through MessageManager.getChat, so this code sees a room only
 * while its chat is registered there. Join errors appear as toasts posted to the main thread.
 */
package com.lanlalio.android.data.extension.muc;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.account.AccountItem;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.message.AbstractChat;
import com.lanlalio.android.data.message.MessageManager;

import org.jivesoftware.smackx.muc.MucEnterConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.util.Collection;
import java.util.Collections;

/**
 * Rooms of the accounts. A room is a RoomChat among MessageManager's chats.
 */
public class MUCManager {

    private static MUCManager instance;

    public static MUCManager getInstance() {
        return instance;
    }

    public MUCManager() {
        instance = this;
    }

    private RoomChat getRoomChat(String account, String room) {
        AbstractChat chat = MessageManager.getInstance().getChat(account, room);
        // Any other kind of chat at the same address counts as no room.
        return chat instanceof RoomChat ? (RoomChat) chat : null;
    }

    public boolean hasRoom(String account, String room) {
        return getRoomChat(account, room) != null;
    }

    public Collection<Occupant> getOccupants(String account, String room) {
        RoomChat roomChat = getRoomChat(account, room);
        // An unknown room gives an empty list, never null.
        return roomChat == null ? Collections.<Occupant>emptyList() : roomChat.getOccupants();
    }

    public void createRoom(String account, String room, String nickname, String password, boolean join) {
        RoomChat roomChat = getRoomChat(account, room);
        // An existing but inactive room still gets a new RoomChat added with the given nickname
        // and password. An active room keeps its settings.
        if (roomChat == null || !roomChat.isActive())
            MessageManager.getInstance().addChat(new RoomChat(account, room, nickname, password));
        // Joining is a separate step, so a room can be stored without entering it.
        if (join)
            joinRoom(account, room, true);
    }

    /**
     * Joins off the main thread; a room that does not exist yet is created as an instant room.
     */
    public void joinRoom(String account, String room, boolean requested) {
        final RoomChat roomChat = getRoomChat(account, room);
        final AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        // Does nothing when either the room or the account is unknown.
        if (roomChat == null || accountItem == null)
            return;
        // The network calls run on the account thread, queued after any pending connect.
        accountItem.execute(new Runnable() {
            public void run() {
                try {
                    MultiUserChat muc = MultiUserChatManager.getInstanceFor(accountItem.getConnection())
                            .getMultiUserChat(JidCreate.entityBareFrom(roomChat.getUser()));
                    // Listeners are attached before the join, so presences and history that arrive
                    // during the join are caught.
                    roomChat.setMultiUserChat(muc);
                    // An already joined room needs nothing more.
                    if (muc.isJoined())
                        return;
                    MucEnterConfiguration.Builder builder = muc.getEnterConfigurationBuilder(
                            Resourcepart.from(roomChat.getNickname())).withPassword(roomChat.getPassword());
                    // When the chat already holds messages, no history is requested, so rejoining
                    // does not repeat old lines.
                    if (!roomChat.getMessages().isEmpty())
                        builder.requestNoHistory();
                    // createOrJoin returns a handle only when it created the room. makeInstant
                    // accepts the default configuration so the new room opens.
                    MultiUserChat.MucCreateConfigFormHandle handle = muc.createOrJoin(builder.build());
                    if (handle != null)
                        handle.makeInstant();
                    // Set only after a successful join; this also refreshes the UI.
                    roomChat.setJoined(true);
                } catch (final Exception e) {
                    // On failure joined is left unchanged, and the error toast is posted to the
                    // main thread.
                    e.printStackTrace();
                    Application.getInstance().runOnUiThread(new Runnable() {
                        public void run() {
                            Application.getInstance().onError(new NetworkException(e));
                        }
                    });
                }
            }
        });
    }

    public void removeRoom(String account, String room) {
        final RoomChat roomChat = getRoomChat(account, room);
        if (roomChat == null)
            return;
        // The chat is removed first, so the room leaves the lists at once while leave runs later
        // on the account thread.
        MessageManager.getInstance().removeChat(roomChat);
        AccountItem accountItem = AccountManager.getInstance().getAccount(account);
        // A room that was never joined has no MultiUserChat and needs no leave.
        if (accountItem != null && roomChat.getMultiUserChat() != null)
            accountItem.execute(new Runnable() {
                public void run() {
                    try {
                        roomChat.getMultiUserChat().leave();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        // Runs on the caller's thread, unlike RoomChat, which posts its change notices to the main
        // thread.
        MessageManager.getInstance().onChatChanged(account, room, false);
    }
}
