/*
 * Tests the contact list screen through Robolectric while real XMPP connections for dave and two
 * peers act on the server side. A test typically resets dave's roster, builds it again from a
 * second dave connection with daveWith, and signs in through the app. It then drives presence,
 * messages or dialogs and waits until the rendered rows match. The rows helper reduces each
 * adapter row to its text plus status-icon level, so one list comparison checks both the ordering
 * and the status. The friends helper selects tab 1, and the other list checks rely on that tab
 * being shown.
 */
package com.lanlalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.ui.OmertaContactList;
import com.lanlalio.android.ui.OmertaSignInActivity;
import com.lanlalio.android.ui.fragments.LanlaLioFragment;
import com.omerta.lanlalio.R;

import org.jivesoftware.smack.filter.PresenceTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContactsTest extends AppTest {

    /**
     * Bare addresses of the two peer accounts; rows() shows them in upper case, as in "PEER1".
     */
    private static final String P1 = "peer1@chat.example", P2 = "peer2@chat.example";

    @Test
    public void contactListWaitsForTheAccount() throws Exception {
        // Emptying the roster first is what lets the last wait expect the no_contacts text.
        clearRoster("dave");
        OmertaSignInActivity signIn = startSignIn(Intent.ACTION_MAIN);
        type(signIn, R.id.et_username, "dave@mail.example");
        type(signIn, R.id.et_password, "davepass");
        OmertaContactList list;
        TextView status;
        // Holds the account's connection at its roster set-up, so the list opens while it connects.
        synchronized (Roster.class) {
            // Login finishes the sign-in activity, and the contact list is then built on its own
            // rather than taken from a started intent.
            click(signIn.findViewById(R.id.btn_login));
            waitFor("the account", signIn::isFinishing);
            list = start(Robolectric.buildActivity(OmertaContactList.class));
            assertEquals(View.VISIBLE, list.findViewById(R.id.load_layout).getVisibility());
            TabWidget tabs = list.findViewById(android.R.id.tabs);
            // Only two tabs exist; index 1 is Friends, the tab friends() selects below.
            assertEquals(2, tabs.getTabCount());
            assertEquals("Friends", ((TextView) tabs.getChildTabViewAt(1).findViewById(android.R.id.title)).getText());
            status = friends(list);
            assertEquals(list.getString(R.string.loading), status.getText().toString());
        }
        // Leaving the synchronized block lets the roster set-up continue, so from here the overlay
        // and the loading text must change on their own.
        View loading = list.findViewById(R.id.load_layout);
        waitFor("the overlay to hide", () -> loading.getVisibility() == View.GONE);
        waitFor("no contacts", () -> status.getText().toString().equals(list.getString(R.string.no_contacts)));
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void signOutOpensSignIn() {
        OmertaContactList list = signIn("dave@mail.example", "davepass");
        // Sign-out is checked through the intent it starts: the sign-in screen with action
        // "SIGNOUT", while the list finishes.
        shadowOf(list).clickMenuItem(R.id.sign_out);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(OmertaSignInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("SIGNOUT", intent.getAction());
        assertTrue(list.isFinishing());
    }

    /** dave's roster made by another client of dave's; the peers approve. */
    private XMPPTCPConnection[] daveWith(String group, String... users) throws Exception {
        clearRoster("dave");
        // Both peers are always connected, whatever users are passed, and before the requests go
        // out; index 0 is peer1 and index 1 is peer2.
        XMPPTCPConnection[] peers = {peer("peer1"), peer("peer2")};
        Roster roster = Roster.getInstanceFor(peer("dave"));
        for (String user : users)
            roster.createItemAndRequestSubscription(JidCreate.bareFrom(user), null, group == null ? null : new String[]{group});
        return peers;
    }

    @Test
    public void friendsFollowPresence() throws Exception {
        XMPPTCPConnection[] peers = daveWith(null, P1, P2);
        OmertaContactList list = signIn("dave@mail.example", "davepass");
        TextView status = friends(list);
        ListView friends = ((View) status.getParent()).findViewById(android.R.id.list);
        // Only peer1 sends a presence, as away, so the expected rows put online peer2 (level 1)
        // before away peer1 (level 2).
        peers[0].sendStanza(StanzaBuilder.buildPresence().setMode(Presence.Mode.away).build());
        waitFor("peer2 online, peer1 away", () -> rows(friends).equals(Arrays.asList("PEER2 1", "PEER1 2")));
        // Once there are rows, the status text is hidden.
        assertEquals(View.GONE, status.getVisibility());
        // Disconnecting peer2 drops it below peer1 with level 5; calling peer("peer2") again
        // brings it back online and to the top.
        peers[1].disconnect();
        waitFor("peer2 offline", () -> rows(friends).equals(Arrays.asList("PEER1 2", "PEER2 5")));
        peer("peer2");
        waitFor("peer2 online", () -> rows(friends).equals(Arrays.asList("PEER2 1", "PEER1 2")));
    }

    @Test
    public void addContactWithGroup() throws Exception {
        // Clearing peer1's roster makes dave's later request a fresh subscription that peer1 can
        // observe.
        clearRoster("peer1");
        // Creating dave's roster with P2 in group "Work" is what makes "Work" the first choice in
        // the dialog's group list.
        XMPPTCPConnection peer1 = daveWith("Work", P2)[0];
        AtomicBoolean asked = new AtomicBoolean();
        // compareAndSet from false latches the flag once a subscribe from dave arrives, and later
        // stanzas cannot reset it to false.
        peer1.addAsyncStanzaListener(s -> asked.compareAndSet(false, s.getFrom().toString().startsWith("dave@")), PresenceTypeFilter.SUBSCRIBE);
        OmertaContactList list = signIn("dave@mail.example", "davepass");

        shadowOf(list).clickMenuItem(R.id.add_contact);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no user name, the dialog shows the EMPTY_USER_NAME toast and stays the latest
        // dialog instead of closing.
        click(dialog.findViewById(R.id.btn_add_contact));
        assertEquals(list.getString(R.string.EMPTY_USER_NAME), ShadowToast.getTextOfLatestToast());
        assertSame(dialog, ShadowDialog.getLatestDialog());

        ((EditText) dialog.findViewById(R.id.et_username)).setText("peer1");
        ListView groups = dialog.findViewById(R.id.lv_group_select);
        assertEquals("Work", groups.getItemAtPosition(0));
        groups.performItemClick(null, 0, 0);
        click(dialog.findViewById(R.id.btn_add_contact));
        // Adding goes through a second confirmation dialog, whose positive button sends the
        // request.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("the subscription request", asked::get);
        Roster roster = Roster.getInstanceFor(account().getConnection());
        // The unchecked JidCreate variant is used because the wait lambda cannot throw a checked
        // exception.
        waitFor("the roster entry", () -> roster.getEntry(JidCreate.bareFromOrThrowUnchecked(P1)) != null);
        assertEquals("Work", roster.getEntry(JidCreate.bareFrom(P1)).getGroups().get(0).getName());
        assertFalse(dialog.isShowing());

        // A name that makes no address fails with the dialog's own error.
        shadowOf(list).clickMenuItem(R.id.add_contact);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_username)).setText("bob smith");
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_add_contact));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // showedToast searches all toasts shown, not only the latest one.
        assertTrue(ShadowToast.showedToast(list.getString(R.string.impossible_to_add)));
    }

    @Test
    public void longPressChatsAndDeletes() throws Exception {
        daveWith(null, P1);
        OmertaContactList list = signIn("dave@mail.example", "davepass");
        TextView status = friends(list);
        ListView friends = ((View) status.getParent()).findViewById(android.R.id.list);
        // One online friend gives a single row with level 1.
        waitFor("peer1", () -> rows(friends).equals(Arrays.asList("PEER1 1")));

        // A long press opens an options dialog, and its chat button adds a LanlaLioFragment tagged
        // with the peer's bare address; idleFor lets that transaction run.
        longPress(friends).findViewById(R.id.btn_chat).performClick();
        idleFor(300);
        assertTrue(list.getSupportFragmentManager().findFragmentByTag(P1) instanceof LanlaLioFragment);

        click(longPress(friends).findViewById(R.id.btn_delete));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor("the entry gone", () -> rows(friends).isEmpty());
        // Deletion is checked on the server by reloading the roster over a separate dave
        // connection, not by trusting the app's view.
        Roster roster = Roster.getInstanceFor(peer("dave"));
        roster.reloadAndWait();
        assertNull(roster.getEntry(JidCreate.bareFrom(P1)));
        assertEquals(list.getString(R.string.no_contacts), status.getText().toString());
        assertEquals(View.VISIBLE, status.getVisibility());
    }

    @Test
    public void drawerListsRoomsThenChats() throws Exception {
        XMPPTCPConnection peer1 = daveWith(null, P1)[0];
        OmertaContactList list = signIn("dave@mail.example", "davepass");
        String room = "contacts-room@conference.chat.example";
        // Creates a room for dave's account through the app's MUC manager, so it appears in the
        // drawer.
        MUCManager.getInstance().createRoom(account().getAccount(), room, "dave", null, true);
        // A chat message from peer1 to dave gives dave an active chat with peer1.
        peer1.sendStanza(StanzaBuilder.buildMessage().ofType(Message.Type.chat).to(JidCreate.bareFrom("dave@chat.example")).setBody("hi").build());
        ListView drawer = list.findViewById(R.id.left_drawer);
        // Drawer rows are a blank header, the room, a blank header and then peer1's chat with
        // level 1; header rows are disabled.
        waitFor("the room and the chat", () -> rows(drawer).equals(Arrays.asList("", "CONTACTS-ROOM", "", "PEER1 1")));
        assertFalse(drawer.getAdapter().isEnabled(0));

        // Position 3 is peer1's chat; userList gets an adapter once that chat opens.
        drawer.performItemClick(null, 3, 3);
        waitFor("peer1's chat", () -> list.userList.getAdapter() != null);
        assertTrue(list.getSupportFragmentManager().findFragmentByTag(P1) instanceof LanlaLioFragment);
        // The adapter is kept so that, after the room is opened and its fragment popped, the test
        // can check that the same instance is restored.
        Object occupants = list.userList.getAdapter();
        drawer.performItemClick(null, 1, 1);
        waitFor("the room's chat", () -> list.getSupportFragmentManager().findFragmentByTag(room) != null
                && list.userList.getAdapter() != occupants);
        list.getSupportFragmentManager().popBackStack();
        idleFor(300);
        assertSame(occupants, list.userList.getAdapter());
    }

    /**
     * Switching to tab 1 and idling lets the Friends fragment build its view; the friends ListView
     * is then found through this status view's parent.
     */
    private static TextView friends(OmertaContactList list) {
        TabHost host = list.findViewById(R.id.omerta_tab_host);
        host.setCurrentTab(1);
        idleFor(100);
        return host.findViewById(R.id.tv_friends_fragment);
    }

    private static Dialog longPress(ListView friends) {
        // Calls the long-click listener directly on position 0 with no row view, then returns the
        // dialog it opened.
        friends.getOnItemLongClickListener().onItemLongClick(friends, null, 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    /** Each row's text, with the level of its status icon when it shows one. */
    private static List<String> rows(ListView view) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            Drawable icon = ((ImageView) row.findViewById(R.id.iv_activechat_left)).getDrawable();
            String text = ((TextView) row.findViewById(R.id.tv_activechat)).getText().toString();
            // A missing icon or level 0 leaves the text alone; for example "PEER1" with level 2
            // becomes "PEER1 2".
            rows.add(icon != null && icon.getLevel() > 0 ? text + " " + icon.getLevel() : text);
        }
        return rows;
    }
}
