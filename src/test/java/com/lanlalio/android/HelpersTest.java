/*
 * Checks small helpers in isolation against the Robolectric application. Orbot detection follows
 * whether a package is installed, and the avatar helper type follows the READ_CONTACTS permission.
 * Contacts are sorted by ComparatorByChat using chats registered in MessageManager. Which
 * DialogBuilder listener callback runs depends on the button pressed or on cancelling. Each check
 * sets up state through the application singleton and then reads the helper's answer.
 */
package com.lanlalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.message.RegularChat;
import com.lanlalio.android.data.roster.AbstractContact;
import com.lanlalio.android.data.message.ChatContact;
import com.lanlalio.android.data.message.MessageItem;
import com.lanlalio.android.ui.adapter.ComparatorByChat;
import com.lanlalio.android.ui.dialog.ConfirmDialogListener;
import com.lanlalio.android.ui.dialog.DialogBuilder;
import com.lanlalio.android.ui.dialog.NotificationDialogListener;
import com.lanlalio.android.ui.helper.AbstractAvatarInflaterHelper;
import com.lanlalio.android.ui.helper.AvatarInflaterHelper;
import com.lanlalio.android.ui.helper.DummyAvatarInflaterHelper;
import com.lanlalio.android.ui.helper.OrbotHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class HelpersTest extends AppTest {

    @Test
    public void orbotIsInstalledOnlyWithItsPackage() {
        // No package is installed at first, so detection must fail until the package named by
        // URI_ORBOT is added.
        assertFalse(OrbotHelper.isOrbotInstalled());
        PackageInfo orbot = new PackageInfo();
        orbot.packageName = OrbotHelper.URI_ORBOT;
        shadowOf(Application.getInstance().getPackageManager()).installPackage(orbot);
        assertTrue(OrbotHelper.isOrbotInstalled());
    }

    @Test
    public void avatarHelperFollowsContactsPermission() {
        // The same factory is called before and after the permission grant, so the returned type
        // depends only on the permission.
        assertTrue(AbstractAvatarInflaterHelper.createAbstractContactInflaterHelper() instanceof DummyAvatarInflaterHelper);
        shadowOf(Application.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertTrue(AbstractAvatarInflaterHelper.createAbstractContactInflaterHelper() instanceof AvatarInflaterHelper);
    }

    @Test
    public void activeChatsComeFirstNewestFirstThenByName() throws Exception {
        RegularChat older = chat("older@chat.example");
        // The pause gives the two chats' messages different times, so "newer" really holds the
        // later message.
        Thread.sleep(20);
        RegularChat newer = chat("newer@chat.example");
        // "Zed" with a capital letter sits after "bob" in the expected order, although plain
        // String ordering would put 'Z' (90) before 'b' (98); after the two active chats, names
        // compare without case.
        List<AbstractContact> contacts = new ArrayList<>(Arrays.asList(new ChatContact("a", "Zed@chat.example"),
                new ChatContact("a", "older@chat.example"), new ChatContact("a", "bob@chat.example"),
                new ChatContact("a", "newer@chat.example")));
        Collections.sort(contacts, ComparatorByChat.COMPARATOR_BY_CHAT);
        List<String> users = new ArrayList<>();
        for (AbstractContact contact : contacts)
            users.add(contact.getUser());
        assertEquals(Arrays.asList("newer@chat.example", "older@chat.example", "bob@chat.example", "Zed@chat.example"), users);
    }

    private static RegularChat chat(String user) {
        // One message added and the chat registered with MessageManager make the contact with that
        // user count as having an active chat.
        RegularChat chat = new RegularChat("a", user);
        chat.addMessage(new MessageItem(chat, null, "hi", true, null, null));
        MessageManager.getInstance().addChat(chat);
        return chat;
    }

    @Test
    public void dialogBuilderReportsToItsListener() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        List<String> heard = new ArrayList<>();
        ConfirmDialogListener confirm = new ConfirmDialogListener() {
            public void onAccept(DialogBuilder builder) { heard.add("accept " + builder.getDialogId()); }
            public void onDecline(DialogBuilder builder) { heard.add("decline " + builder.getDialogId()); }
            public void onCancel(DialogBuilder builder) { heard.add("cancel " + builder.getDialogId()); }
        };
        NotificationDialogListener notification = new NotificationDialogListener() {
            public void onAccept(DialogBuilder builder) { heard.add("accept " + builder.getDialogId()); }
            public void onCancel(DialogBuilder builder) { heard.add("cancel " + builder.getDialogId()); }
        };
        // Trace of the expected list: confirm positive gives "accept c", confirm negative gives
        // "decline c", and notification negative adds nothing. Notification positive gives "accept
        // n", and cancel gives "cancel n".
        press(activity, "c", confirm, DialogInterface.BUTTON_POSITIVE);
        press(activity, "c", confirm, DialogInterface.BUTTON_NEGATIVE);
        press(activity, "n", notification, DialogInterface.BUTTON_NEGATIVE);
        press(activity, "n", notification, DialogInterface.BUTTON_POSITIVE);
        AlertDialog dialog = builder(activity, "n", notification).show();
        dialog.cancel();
        // Idling lets the cancel callback be delivered before the list is checked.
        idleFor(100);
        assertEquals(Arrays.asList("accept c", "decline c", "accept n", "cancel n"), heard);
    }

    private static DialogBuilder builder(Activity activity, String id, com.lanlalio.android.ui.dialog.OnCancelListener listener) {
        DialogBuilder builder = new DialogBuilder(activity, id, listener);
        // Both buttons are always set, so either can be clicked; the id passed in is what
        // getDialogId returns in the callbacks.
        builder.setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel);
        return builder;
    }

    private static void press(Activity activity, String id, com.lanlalio.android.ui.dialog.OnCancelListener listener, int button) {
        AlertDialog dialog = builder(activity, id, listener).show();
        click(dialog.getButton(button));
    }
}
