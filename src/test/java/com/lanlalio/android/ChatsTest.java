/*
 * Chat tests with erin signed in to the app and peer3 as a separate Smack client on the server.
 * They cover messages both ways with receipts and smileys, offline hints, notifications tied to
 * the visible chat, and search with highlighting. befriend makes the two users mutual contacts
 * first, with erin's entry for peer3 named Petra. The helpers read rows straight from the chat
 * list's adapter, and message state is checked through MessageManager for the erin and peer3 pair.
 */
package com.lanlalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.message.MessageItem;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.ui.OmertaContactList;
import com.omerta.lanlalio.R;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.Vector;

public class ChatsTest extends AppTest {

    /**
     * The app's account and the contact it chats with.
     */
    private static final String ERIN = "erin@chat.example", PEER3 = "peer3@chat.example";

    @Test
    public void chatWithFriend() throws Exception {
        XMPPTCPConnection peer3 = befriend();
        List<String> got = new Vector<>();
        // A Vector, because Smack calls this listener off the test thread.
        peer3.addAsyncStanzaListener(s -> got.add(((Message) s).getBody()), MessageWithBodiesFilter.INSTANCE);
        OmertaContactList activity = erin();
        // Sent before any chat is open, so the chat must show it once opened.
        say(peer3, "early");
        waitFor("early", () -> messages().size() == 1);

        View pager = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        // Tab 1 of the pager holds the friends list.
        click(((TabWidget) pager.findViewById(android.R.id.tabs)).getChildAt(1));
        ListView friends = pager.findViewById(android.R.id.list);
        waitFor("the friend", () -> friends.getCount() == 1);
        friends.performItemClick(null, 0, 0);
        View chat = chat(activity);
        assertEquals("PEER3", activity.getActionBar().getTitle());
        assertEquals(View.GONE, chat.findViewById(R.id.load_layout).getVisibility());
        assertEquals("early", text(row(chat, 0), R.id.tv_chat_message));
        // No hint row while peer3 is online and the account is connected.
        assertNull(info(chat));

        // Trimmed; in portrait the keyboard stays unless "always" is set.
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown first so the test can check whether sending hides it.
        keyboard.showSoftInput(chat.findViewById(R.id.chat_input), 0);
        // Leading and trailing blanks and newlines are expected to be trimmed: peer3 must receive
        // exactly "hi petra".
        type(activity, R.id.chat_input, " \n hi petra \n");
        click(chat.findViewById(R.id.chat_send));
        waitFor("hi at peer3", () -> got.contains("hi petra"));
        assertEquals("", text(chat, R.id.chat_input));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        // Index 1 is the sent message; peer3 answers receipts automatically, which marks it
        // delivered.
        waitFor("the receipt", messages().get(1)::isDelivered);
        // Whitespace only: nothing is sent, so the count stays at 2.
        type(activity, R.id.chat_input, " \n ");
        click(chat.findViewById(R.id.chat_send));
        assertEquals(2, messages().size());

        say(peer3, "fine :)");
        // The list has one row more than there are messages, so three messages give four rows.
        waitFor("the reply", () -> list(chat).getCount() == 4);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // from 1970 to today
        // Row 2 is the incoming reply; its sender name is expected in upper case and its time
        // without a date, because the message is from today.
        View reply = row(chat, 2);
        assertEquals("PETRA", text(reply, R.id.tv_incoming_name));
        assertEquals(DateUtils.formatDateTime(activity, messages().get(2).getTimestamp().getTime(),
                DateUtils.FORMAT_SHOW_TIME), text(reply, R.id.tv_message_time));
        // Emoticons turns ":)" in "fine :)" into exactly one image span within the text's 7
        // characters.
        assertEquals(1, ((Spanned) ((TextView) reply.findViewById(R.id.tv_chat_message)).getText()).getSpans(0, 7, ImageSpan.class).length);

        // Offline hints: the contact leaves, then the account.
        peer3.disconnect();
        // Set before the next send, so that send is expected to hide the keyboard.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("chats_hide_keyboard", "always").commit();
        // The roster name Petra appears in the offline hint checked below.
        waitFor("peer3 offline", () -> !RosterManager.getInstance().getBestContact(ERIN, PEER3).getStatusMode().isOnline());
        type(activity, R.id.chat_input, "still there?");
        click(chat.findViewById(R.id.chat_send));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(activity.getString(R.string.contact_is_offline, "Petra"), info(chat));
        // With the account itself offline, the hint changes to account_is_offline.
        AccountManager.getInstance().disconnectAll();
        waitFor("account offline", () -> activity.getString(R.string.account_is_offline).equals(info(chat)));
    }

    @Test
    public void notificationUntilTheChatOpens() throws Exception {
        XMPPTCPConnection peer3 = befriend();
        OmertaContactList activity = erin();
        // Shadow of the notification manager, used to count what the app posted.
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        say(peer3, "ping");
        waitFor("the notification", () -> notifications.size() == 1);
        // The title is the roster name given in befriend.
        assertEquals("Petra", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        OmertaContactList.openChat(activity, ERIN, PEER3);
        View chat = chat(activity);
        // Opening the chat removes its notification.
        assertEquals(0, notifications.size());
        say(peer3, "seen");
        waitFor("seen", () -> list(chat).getCount() == 3);
        // Messages to the visible chat post no notification.
        assertEquals(0, notifications.size());

        // Back from a chat opened over it: this chat is the visible one again.
        OmertaContactList.openChat(activity, ERIN, "peer1@chat.example");
        // Gives the second chat time to show before going back.
        idleFor(300);
        activity.onBackPressed();
        say(peer3, "again");
        waitFor("again", () -> list(chat).getCount() == 4);
        assertEquals(0, notifications.size());

        // Back to the lists: the chat is not open any more.
        activity.onBackPressed();
        say(peer3, "later");
        // Once no chat is visible, a new message notifies again.
        waitFor("later", () -> notifications.size() == 1);
    }

    @Test
    public void searchInChat() throws Exception {
        XMPPTCPConnection peer3 = befriend();
        OmertaContactList activity = erin();
        // Three of the four messages contain "apple" in some letter case.
        for (String text : new String[]{"Apple pie", "banana", "apple tart", "an APPLE"})
            say(peer3, text);
        waitFor("the messages", () -> messages().size() == 4);
        OmertaContactList.openChat(activity, ERIN, PEER3);
        View chat = chat(activity);

        click(chat.findViewById(R.id.btn_options));
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lv_more_options);
        // The options menu has exactly one entry, search.
        assertEquals(1, options.getCount());
        assertEquals(activity.getString(R.string.search), options.getItemAtPosition(0));
        options.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.search_layout).getVisibility());
        // Up and down with no search text must still have click listeners and not fail.
        click(chat.findViewById(R.id.btn_up));
        click(chat.findViewById(R.id.btn_down));

        type(activity, R.id.et_search, "apple");
        // Highlighting ignores letter case: rows 0, 2 and 3 match, and row 1 (banana) stays
        // transparent.
        for (int i = 0; i < 4; i++)
            assertEquals(i == 1 ? Color.TRANSPARENT : activity.getColor(R.color.search_highlight), background(chat, i));
        // With matches at 0, 2 and 3, up goes to 2, then 0, and a further up stays at 0; down then
        // moves back to 2.
        for (int position : new int[]{2, 0, 0}) {
            click(chat.findViewById(R.id.btn_up));
            assertEquals(position, shadowOf(list(chat)).getSmoothScrolledPosition());
        }
        click(chat.findViewById(R.id.btn_down));
        assertEquals(2, shadowOf(list(chat)).getSmoothScrolledPosition());

        click(chat.findViewById(R.id.btn_close));
        assertEquals(View.GONE, chat.findViewById(R.id.search_layout).getVisibility());
        // Closing the search removes the highlights.
        assertEquals(Color.TRANSPARENT, background(chat, 0));
    }

    /** Erin and peer3 (named "Petra") see each other; peer3 stays connected. */
    private XMPPTCPConnection befriend() throws Exception {
        // Both rosters are cleared so only this pair's subscriptions exist; accept_all on each
        // peer approves the other's request.
        clearRoster("erin");
        clearRoster("peer3");
        XMPPTCPConnection erin = peer("erin"), peer3 = peer("peer3");
        Roster.getInstanceFor(erin).createItemAndRequestSubscription(JidCreate.bareFrom(PEER3), "Petra", null);
        Roster.getInstanceFor(peer3).createItemAndRequestSubscription(JidCreate.bareFrom(ERIN), "erin", null);
        waitFor("subscriptions", () -> sees(erin, PEER3) && sees(peer3, ERIN));
        // This connection also stays in peers, so closeAll disconnects it again.
        erin.disconnect();
        return peer3;
    }

    private static boolean sees(XMPPTCPConnection connection, String user) {
        RosterEntry entry = Roster.getInstanceFor(connection).getEntry(JidCreate.bareFromOrThrowUnchecked(user));
        // False until the entry exists and its subscription lets this user see the other's
        // presence.
        return entry != null && entry.canSeeHisPresence();
    }

    private static void say(XMPPTCPConnection peer3, String text) throws Exception {
        // Sent as type chat to erin's bare address.
        peer3.sendStanza(StanzaBuilder.buildMessage().ofType(Message.Type.chat).to(JidCreate.from(ERIN)).setBody(text).build());
    }

    private static OmertaContactList erin() {
        return signIn("erin@mail.example", "erinpass");
    }

    private static List<MessageItem> messages() {
        return MessageManager.getInstance().getMessages(ERIN, PEER3);
    }

    private static View chat(OmertaContactList activity) {
        // Waits for the chat frame to be visible, then takes the fragment tagged with peer3's
        // address.
        waitFor("the chat", () -> activity.findViewById(R.id.rl_fragment_layout) != null
                && activity.findViewById(R.id.rl_fragment_layout).getVisibility() == View.VISIBLE);
        return activity.getSupportFragmentManager().findFragmentByTag(PEER3).getView();
    }

    private static ListView list(View chat) {
        return chat.findViewById(R.id.lv_chat_message);
    }

    private static View row(View chat, int position) {
        // A fresh row built by the adapter, independent of what the list has laid out.
        return list(chat).getAdapter().getView(position, null, list(chat));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String info(View chat) {
        // Only the last row is checked for the hint view; null when it has none.
        View hint = row(chat, list(chat).getCount() - 1).findViewById(R.id.info);
        return hint == null ? null : ((TextView) hint).getText().toString();
    }

    private static int background(View chat, int position) {
        // The message background is expected to be a plain color drawable.
        return ((ColorDrawable) row(chat, position).findViewById(R.id.tv_chat_message).getBackground()).getColor();
    }
}
