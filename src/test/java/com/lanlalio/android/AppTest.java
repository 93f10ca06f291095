/*
 * Base for the app tests: helpers drive activities built by Robolectric, poll the paused main
 * looper while background threads work, and open extra Smack connections as other users.
 * Activities opened through start and peers opened through peer are recorded so closeAll can pause
 * and disconnect them after each test. In paused looper mode, posted work runs only when the
 * looper is idled, which is why click, waitFor and idleFor all idle it.
 */
package com.lanlalio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.account.AccountItem;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.ui.OmertaContactList;
import com.lanlalio.android.ui.OmertaSignInActivity;
import com.omerta.lanlalio.R;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the servers of stubs/services.sh. Users and passwords are
 * those of stubs/users.properties.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /**
     * Static and shared by all tests; closeAll pauses each and clears the list after every test.
     */
    private static final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Per test instance; closeAll disconnects each.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    @After
    public void closeAll() {
        // The application is closed first, then the Facebook session is cleared and the screens
        // paused; the final idle runs the work those steps posted.
        Application.getInstance().requestToClose();
        Session.setActiveSession(null);
        for (ActivityController<?> activity : activities)
            activity.pause();
        activities.clear();
        for (XMPPTCPConnection peer : peers)
            peer.disconnect();
        idleFor(300);
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 50 ms: each round runs pending main-looper work, then tests the condition.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            sleep(50);
        }
        // One last check after the deadline, so a condition that turns true at the end still
        // passes; otherwise the failure message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    public static void idleFor(long millis) {
        // Keeps running main-looper work for the given time; 0 or less returns at once without
        // idling.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Interruption becomes an unchecked exception, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(View view) {
        // performClick is true only when a click listener ran, so a view without one fails the
        // test; the idle then runs what the click posted.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static OmertaSignInActivity startSignIn(String action) {
        Intent intent = new Intent(Application.getInstance(), OmertaSignInActivity.class).setAction(action);
        return start(Robolectric.buildActivity(OmertaSignInActivity.class, intent));
    }

    public static <T extends Activity> T start(ActivityController<T> controller) {
        // Recorded so that closeAll pauses it after the test.
        activities.add(controller);
        return controller.setup().get();
    }

    /** Signs in through the sign-in screen and opens the contact list with the account connected. */
    public static OmertaContactList signIn(String email, String password) {
        OmertaSignInActivity activity = startSignIn(Intent.ACTION_MAIN);
        type(activity, R.id.et_username, email);
        type(activity, R.id.et_password, password);
        click(activity.findViewById(R.id.btn_login));
        // Either the next screen starting or the sign-in screen finishing counts as done.
        waitFor("the contact list", () -> shadowOf(activity).getNextStartedActivity() != null || activity.isFinishing());
        // Read once the screen is done, so it is the account just signed in.
        String account = AccountManager.getInstance().getAccount();
        waitFor("the account to connect", () -> AccountManager.getInstance().getAccount(account).getState().isConnected());
        waitFor("the roster", () -> RosterManager.getInstance().isRosterReceived(account));
        // The contact list starts only after the roster has arrived, so tests see it filled.
        return start(Robolectric.buildActivity(OmertaContactList.class));
    }

    public static AccountItem account() {
        return AccountManager.getInstance().getAccount(AccountManager.getInstance().getAccount());
    }

    /** Another XMPP client on prosody: accepts subscriptions and answers receipts. */
    public XMPPTCPConnection peer(String user) throws Exception {
        // A plain-text connection to the chat domain, with the password derived from the user
        // name.
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, user + "xmpp").setXmppDomain("chat.example").setHost("chat.example")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // Set before connecting, so subscription requests and receipt requests arriving right
        // after login are already handled.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        connection.connect().login();
        peers.add(connection);
        return connection;
    }

    /** Empties the user's roster on the server, so each test starts from a known one. */
    public void clearRoster(String user) throws Exception {
        XMPPTCPConnection connection = peer(user);
        Roster roster = Roster.getInstanceFor(connection);
        // Waits for the roster so that getEntries is complete before anything is removed.
        roster.reloadAndWait();
        for (RosterEntry entry : roster.getEntries())
            roster.removeEntry(entry);
        // It also stays in peers, so closeAll disconnects it again.
        connection.disconnect();
    }
}
