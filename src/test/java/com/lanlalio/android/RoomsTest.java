/*
 * Tests multi-user rooms as frank in the app, with peer4 and peer5 acting through Smack
 * connections on the server. start() signs frank in, stores the contact list in the activity field
 * and builds a room address unique to the run, so start must come before any helper that uses
 * activity. Rooms are joined through the join dialog, and the helpers then wait for the app's chat
 * to become active and open its fragment. The tests check room messages and the stored action
 * history, nickname suggestions, occupant roles and search, occupant options such as add, chat,
 * kick and ban, and the occupant list dialog.
 */
package com.lanlalio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowDialog.getLatestDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.*;

import com.lanlalio.android.data.entity.BaseEntity;
import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.loader.ChatLoader;
import com.lanlalio.android.data.message.*;
import com.lanlalio.android.data.roster.*;
import com.lanlalio.android.ui.OmertaContactList;
import com.omerta.lanlalio.R;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.*;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RoomsTest extends AppTest {

    /**
     * Base-36 form of the current time; for example 1000 ms gives "rs". This keeps room names from
     * earlier runs apart on the server.
     */
    private static final String ID = Long.toString(System.currentTimeMillis(), 36);
    private OmertaContactList activity;

    private String start(String name) {
        activity = signIn("frank@mail.example", "frankpass");
        // For example start("lobby") gives "fr-lobby" + ID + "@conference.chat.example".
        return "fr-" + name + ID + "@conference.chat.example";
    }

    private Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void joinDialog(String room, String password) {
        shadowOf(activity).clickMenuItem(R.id.join_room);
        Dialog dialog = getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_room)).setText(room.split("@")[0]);
        ((EditText) dialog.findViewById(R.id.et_password)).setText(password);
        click(dialog.findViewById(R.id.btn_muc_add));
    }

    private static boolean active(String room) {
        return MessageManager.getInstance().getChat(account().getAccount(), room).isActive();
    }

    private ListView join(String room) {
        // Order matters: the chat must be active before open() taps the first row of the Rooms
        // tab.
        joinDialog(room, "");
        waitFor("join", () -> active(room));
        return open(room);
    }

    /** Taps the first room (that one) in the Rooms tab, the tab shown; gives the chat's message list. */
    private ListView open(String room) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        // The tag must equal the room, and the fragment's load overlay must be gone before the
        // message list is used.
        waitFor("chat", () -> room.equals(top().getTag()) && top().getView() != null
                && top().getView().findViewById(R.id.load_layout).getVisibility() == View.GONE);
        return top().getView().findViewById(R.id.lv_chat_message);
    }

    private static MultiUserChat muc(XMPPTCPConnection peer, String room) throws Exception {
        return MultiUserChatManager.getInstanceFor(peer).getMultiUserChat(JidCreate.entityBareFrom(room));
    }

    private static Resourcepart nick(String nick) throws Exception {
        return Resourcepart.from(nick);
    }

    private MultiUserChat enter(String user, String room) throws Exception {
        MultiUserChat muc = muc(peer(user), room);
        // Each peer joins with its own user name as nickname.
        muc.join(nick(user));
        return muc;
    }

    private static void occupants(String room, int count) {
        // The count is frank's MUCManager view and includes frank himself.
        waitFor("occupants", () -> MUCManager.getInstance().getOccupants(account().getAccount(), room).size() == count);
    }

    private static String hint(ListView list) {
        // Only the last row is read; when it has no info view the result is null, meaning no hint
        // is shown.
        TextView info = list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.info);
        return info == null ? null : "" + info.getText();
    }

    @Test
    public void joinRoom() throws Exception {
        // For example "fr-lobbyX@..." gives "fr-pwX@...", a second room for the password case.
        String lobby = start("lobby"), secret = lobby.replace("lobby", "pw");
        join(lobby);
        // peer4 sees frank in the room under nickname "frank".
        assertTrue(enter("peer4", lobby).getOccupants().contains(JidCreate.entityFullFrom(lobby + "/frank")));
        // Position 1, after the drawer's header row, holds the joined room.
        assertEquals(lobby, ((BaseEntity) ((ListView) activity.findViewById(R.id.left_drawer)).getItemAtPosition(1)).getUser());

        // With a password: a wrong one fails with an error, the right one joins.
        muc(peer("peer5"), secret).create(nick("peer5")).getConfigFormManager().setRoomSecret("sesame").submitConfigurationForm();
        joinDialog(secret, "wrong");
        // Any toast is accepted as the error; the real check is that the chat did not become
        // active.
        waitFor("error", () -> ShadowToast.getLatestToast() != null);
        assertFalse(active(secret));
        joinDialog(secret, "sesame");
        waitFor("join", () -> active(secret));

        // Joining the joined room again keeps it joined.
        joinDialog(lobby, "");
        idleFor(500);
        assertTrue(active(lobby));

        // An empty name fails at once with room_not_specified, so the toast is read without
        // waiting.
        joinDialog("", "");
        assertEquals(activity.getString(R.string.room_not_specified), ShadowToast.getTextOfLatestToast());

        // The devtest room has its own icon in the Rooms tab.
        joinDialog("devtest@conference.chat.example", "");
        waitFor("devtest", () -> active("devtest@conference.chat.example"));
        // Popping the chat shows the Rooms tab, which then lists lobby, the password room and
        // devtest.
        activity.getSupportFragmentManager().popBackStackImmediate();
        ListView rooms = activity.findViewById(android.R.id.list);
        waitFor("three rooms", () -> rooms.getCount() == 3);
        for (int i = 0; i < 3; i++) {
            View row = rooms.getAdapter().getView(i, null, rooms);
            boolean devtest = "DEVTEST".equals("" + ((TextView) row.findViewById(R.id.tv_activechat)).getText());
            assertEquals(devtest ? R.drawable.omerta_devtest_icon : R.drawable.omerta_muc_icon,
                    shadowOf(((ImageView) row.findViewById(R.id.iv_activechat_left)).getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void roomChat() throws Exception {
        String room = start("chat");
        MultiUserChat peer4 = muc(peer("peer4"), room), peer5 = muc(peer("peer5"), room);
        // peer4 creates an instant room first, so frank joins an existing room.
        peer4.create(nick("peer4")).makeInstant();
        ListView list = join(room);
        peer5.join(nick("peer5"));
        peer5.sendMessage("hi");
        waitFor("hi", () -> list.getCount() == 2);
        type(activity, R.id.chat_input, "hello");
        click(activity.findViewById(R.id.chat_send));
        waitFor("hello", () -> list.getCount() == 3);
        // Position 0 is peer5's incoming "hi" and position 1 is frank's own "hello".
        assertTrue(((MessageItem) list.getItemAtPosition(0)).isIncoming() && !((MessageItem) list.getItemAtPosition(1)).isIncoming());
        assertEquals("PEER5", "" + ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_incoming_name)).getText());

        peer5.leave();
        idleFor(500); // lets peer5's client finish its leave first
        peer5.join(nick("peer5"));
        peer4.kickParticipant(nick("peer5"), "noise");
        waitFor("five out", () -> !peer5.isJoined());
        peer5.join(nick("peer5"));
        peer4.banUser(JidCreate.bareFrom("peer5@chat.example"), "spam");
        // history() adds each action name and its text, with no separator: "kick" with reason
        // "noise" gives "kicknoise", a join gives just "join", and plain messages give their body.
        String history = "join,hi,hello,leave,join,kicknoise,join,banspam,";
        // Waiting for the ban, the last action, before comparing the whole string avoids reading a
        // partly stored history.
        waitFor("actions", () -> history(room).endsWith("banspam,"));
        assertEquals(history, history(room));

        // Kicked: unavailable; opening the chat rejoins, without the history again.
        peer4.kickParticipant(nick("frank"), "out");
        // Once frank is kicked, the last row of the message list shows the muc_is_unavailable
        // hint.
        waitFor("hint", () -> activity.getString(R.string.muc_is_unavailable).equals(hint(list)));
        activity.getSupportFragmentManager().popBackStackImmediate();
        ListView again = open(room);
        waitFor("rejoin", () -> active(room) && hint(again) == null);
        // The extra idle gives a rejoin time to store anything new, so the unchanged history shows
        // the room's past messages were not stored twice.
        idleFor(500);
        assertEquals(history, history(room));
    }

    /** The loaded history: the messages and peer5's actions. */
    private String history(String room) {
        String history = "";
        // Reads straight from storage by calling the loader synchronously, without the activity's
        // loader manager.
        for (MessageItem item : new ChatLoader(activity, account().getAccount(), room).loadInBackground())
            if (item.getAction() == null || item.getResource().equals("peer5"))
                history += (item.getAction() == null ? "" : item.getAction()) + "" + item.getSpannable() + ",";
        return history;
    }

    @Test
    public void nicknameCompletion() throws Exception {
        String room = start("nick");
        join(room);
        enter("peer4", room);
        enter("peer5", room);
        occupants(room, 3);
        EditText input = activity.findViewById(R.id.chat_input);
        ListView box = activity.findViewById(R.id.suggestion_box);
        input.setText("hi @");
        // "@" opens the box with all three occupants, frank included.
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(3, box.getCount());
        // Appending one character at a time ("p", "e", "e", "r", "5") fires a text change for
        // each, narrowing the box to one match.
        for (String c : "peer5".split(""))
            input.append(c);
        assertEquals(1, box.getCount());
        box.performItemClick(null, 0, 0);
        // Picking the suggestion replaces "@" with "@peer5 " and hides the box.
        assertEquals("hi @peer5 ", input.getText().toString());
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void occupantDrawer() throws Exception {
        String room = start("drawer");
        MultiUserChat peer4 = muc(peer("peer4"), room);
        peer4.create(nick("peer4")).makeInstant();
        // frank is made admin before joining, which decides his colour and lets him see the kick
        // option.
        peer4.grantAdmin(JidCreate.bareFrom("frank@chat.example"));
        enter("peer5", room);
        join(room);
        ListView users = activity.userList;
        waitFor("occupants", () -> users.getCount() == 3);
        String rows = "";
        for (int i = 0; i < 3; i++) {
            TextView name = users.getAdapter().getView(i, null, users).findViewById(R.id.name);
            rows += name.getText() + " " + Integer.toHexString(name.getCurrentTextColor()) + " ";
        }
        // omerta_chat_admin, omerta_chat_owner, white
        assertEquals("FRANK ff6ec6ff PEER4 ffffd700 PEER5 ffffffff ", rows);
        // The search field filters the occupant list, so position 0 becomes peer5.
        activity.userSearch.setText("peer5");
        assertEquals(1, users.getCount());
        users.performItemClick(null, 0, 0);
        assertTrue(((EditText) activity.findViewById(R.id.chat_input)).getText().toString().contains("@peer5"));
        // The kick button shows because frank is admin.
        assertEquals(View.VISIBLE, options("peer5").findViewById(R.id.btn_kick).getVisibility());

        // Back from a chat over the room, then from the room: the search field keeps one watcher
        // of the room, then none.
        OmertaContactList.openChat(activity, "frank@chat.example", "peer4@chat.example");
        waitFor("chat", () -> top().getView() != null && top().getView().findViewById(R.id.load_layout).getVisibility() == View.GONE);
        // The first back press leaves the chat and should leave one watcher, and the second leaves
        // the room and should leave none.
        for (int watchers : new int[] {1, 0}) {
            activity.onBackPressed();
            idleFor(300);
            assertEquals(watchers, shadowOf(activity.userSearch).getWatchers().size());
        }
    }

    private Dialog options(String nick) {
        // Filtering by nick makes row 0 that occupant; the long-click must report that it handled
        // the event.
        activity.userSearch.setText(nick);
        assertTrue(activity.userList.getOnItemLongClickListener().onItemLongClick(activity.userList, null, 0, 0));
        return getLatestDialog();
    }

    private static void reason(Dialog options, int button, String reason) {
        // The option button opens a reason dialog; its text is set and then confirmed there.
        click(options.findViewById(button));
        ((EditText) getLatestDialog().findViewById(R.id.et_reason)).setText(reason);
        click(getLatestDialog().findViewById(R.id.btn_confirm));
    }

    @Test
    public void occupantOptions() throws Exception {
        // Emptying both rosters makes the friend request below a new subscription instead of an
        // existing one.
        clearRoster("frank");
        clearRoster("peer4");
        String room = start("opts");
        join(room);
        StringBuffer heard = new StringBuffer();
        XMPPTCPConnection peer4 = peer("peer4"), peer5 = peer("peer5");
        for (XMPPTCPConnection peer : new XMPPTCPConnection[] {peer4, peer5})
            peer.addAsyncStanzaListener(p -> heard.append(p.toXML()), StanzaTypeFilter.PRESENCE);
        MultiUserChat muc4 = muc(peer4, room), muc5 = muc(peer5, room);
        muc4.join(nick("peer4"));
        muc5.join(nick("peer5"));
        occupants(room, 3);

        click(options("peer4").findViewById(R.id.btn_friend_add));
        click(((AlertDialog) getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("request", () -> heard.indexOf("type='subscribe'") >= 0);
        // The contact becomes a RosterContact once the roster entry exists.
        waitFor("entry", () -> RosterManager.getInstance().getBestContact(account().getAccount(), "peer4@chat.example") instanceof RosterContact);

        click(options("peer4").findViewById(R.id.btn_open_chat));
        waitFor("chat", () -> top().getArguments() != null && top().getArguments().getString("user").equals("peer4@chat.example"));
        activity.getSupportFragmentManager().popBackStackImmediate();

        // An occupant who leaves before the reason is confirmed: the dialog's own error.
        click(options("peer4").findViewById(R.id.btn_kick));
        Dialog kick = getLatestDialog();
        muc4.leave();
        occupants(room, 2);
        click(kick.findViewById(R.id.btn_confirm));
        // The dialog shows this fixed text and stays open.
        assertEquals("Not possible to kick at this time", ShadowToast.getTextOfLatestToast());
        assertTrue(kick.isShowing());
        // The idle lets peer4's leave settle before it joins again.
        idleFor(500);
        muc4.join(nick("peer4"));
        occupants(room, 3);

        reason(options("peer4"), R.id.btn_kick, "rude");
        // The reason arrives in the presence peer4 receives, and peer4 is no longer joined.
        waitFor("kick", () -> heard.indexOf("<reason>rude</reason>") >= 0 && !muc4.isJoined());
        reason(options("peer5"), R.id.btn_ban, "spam");
        waitFor("ban", () -> heard.indexOf("<reason>spam</reason>") >= 0 && !muc5.isJoined());
        // After the ban, rejoining is refused by the server with the "forbidden" condition.
        assertEquals("forbidden", assertThrows(XMPPException.XMPPErrorException.class,
                () -> muc5.join(nick("peer5"))).getStanzaError().getCondition().toString());
    }

    @Test
    public void occupantListDialog() throws Exception {
        String room = start("list");
        join(room);
        enter("peer4", room);
        occupants(room, 2);
        click(activity.findViewById(R.id.btn_options));
        ((ListView) getLatestDialog().findViewById(R.id.lv_more_options)).performItemClick(null, 1, 1);
        Dialog dialog = getLatestDialog();
        ListView list = dialog.findViewById(R.id.lv_occupant);
        assertEquals(2, list.getCount());
        ((EditText) dialog.findViewById(R.id.et_occsearch)).setText("pe");
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        // Tapping an occupant in this dialog opens the options dialog with its kick button shown.
        assertEquals(View.VISIBLE, getLatestDialog().findViewById(R.id.btn_kick).getVisibility());
    }
}
