/*
 * Drives the sign-in screen end to end against the test servers, from email and Facebook sign-in
 * through sign-out, password recovery, presence broadcasts, the account authenticator and closing
 * without an account. Network failures are simulated by pointing the sign-in screen's static HTTP
 * client at a proxy port that is either closed or never answers. Success is judged by the screen
 * finishing, the account list holding the chat address, and the account reaching a connected
 * state. Each test relies on AppTest's waitFor to run main-looper work while background threads
 * talk to the servers.
 */
package com.lanlalio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.account.AccountAuthenticator;
import com.lanlalio.android.data.account.AccountItem;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.receiver.GoXaReceiver;
import com.lanlalio.android.service.AccountAuthenticatorService;
import com.lanlalio.android.ui.OmertaContactList;
import com.lanlalio.android.ui.OmertaSignInActivity;
import com.omerta.lanlalio.R;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class AccountsTest extends AppTest {

    @Test
    public void signInIsSavedAndReplacedAfterSignOut() {
        // With no saved account, a plain launch keeps the sign-in screen open and starts nothing.
        OmertaSignInActivity first = startSignIn(Intent.ACTION_MAIN);
        assertFalse(first.isFinishing());
        assertNull(shadowOf(first).getNextStartedActivity());

        signIn("alice@mail.example", "alicepass");
        // The account is stored under its chat address, not under the email that was typed.
        assertEquals(Arrays.asList("alice@chat.example"), AccountManager.getInstance().getAccounts());

        // A restart of the application connects the saved account and skips the sign-in screen.
        Application.getInstance().requestToClose();
        // Running onCreate again after requestToClose reloads saved accounts the way a fresh start
        // would, so the list must still hold alice.
        Application.getInstance().onCreate();
        assertEquals(Arrays.asList("alice@chat.example"), AccountManager.getInstance().getAccounts());
        // With an account saved, a plain launch hands over to the contact list at once.
        OmertaSignInActivity launcher = startSignIn(Intent.ACTION_MAIN);
        assertEquals(OmertaContactList.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        waitFor("the saved account to connect", () -> account().getState().isConnected());

        // After sign out the screen stays, and the next sign-in replaces the account.
        OmertaSignInActivity signOut = startSignIn("SIGNOUT");
        assertFalse(signOut.isFinishing());
        type(signOut, R.id.et_username, "bob@mail.example");
        type(signOut, R.id.et_password, "bobpass");
        click(signOut.findViewById(R.id.btn_login));
        // The screen finishing marks a successful sign-in; only then is the account list checked
        // for the replacement.
        waitFor("bob's account", () -> signOut.isFinishing());
        assertEquals(Arrays.asList("bob@chat.example"), AccountManager.getInstance().getAccounts());
        waitFor("bob to connect", () -> account().getState().isConnected());
    }

    @Test
    public void emailSignInErrorsShowAndLeaveNoAccount() throws Exception {
        OmertaSignInActivity activity = startSignIn(Intent.ACTION_MAIN);
        // Each row holds username, password and the expected toast: an empty field, an address
        // without @, a wrong password, and a user answered with the donator_check message. The
        // third expects a literal text, not a string resource.
        String[][] cases = {
                {"", "x", activity.getString(R.string.please_fill_form)},
                {"alice.mail.example", "alicepass", activity.getString(R.string.wrong_email)},
                {"alice@mail.example", "wrong", "Wrong email or password"},
                {"carol@mail.example", "carolpass", activity.getString(R.string.donator_check)}};
        for (String[] c : cases) {
            // Cleared each round so that the wait below sees this attempt's toast, not the one
            // before.
            ShadowToast.reset();
            type(activity, R.id.et_username, c[0]);
            type(activity, R.id.et_password, c[1]);
            click(activity.findViewById(R.id.btn_login));
            waitFor(c[2], () -> ShadowToast.getLatestToast() != null);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // No failed attempt may leave an account behind or close the screen.
            assertTrue(AccountManager.getInstance().getAccounts().isEmpty());
            assertFalse(activity.isFinishing());
        }

        // The service unreachable, then too slow to connect: each attempt ends with the form back
        // and no account, the second one with the timeout shown.
        try (ServerSocket closed = new ServerSocket(0)) {
            // Port 0 takes a free port, and closing it at once leaves a port nothing listens on,
            // so connections through this proxy are refused.
            proxy(closed);
        }
        // The first round keeps the refused proxy; the second swaps in a port that accepts
        // nothing, so that attempt times out. Toasts are not reset in this loop, so the check
        // after it looks at both rounds.
        for (ServerSocket server : new ServerSocket[] {null, unanswered()}) {
            if (server != null)
                proxy(server);
            type(activity, R.id.et_username, "alice@mail.example");
            type(activity, R.id.et_password, "alicepass");
            click(activity.findViewById(R.id.btn_login));
            // The loading layout gone means the form is usable again.
            waitFor("the form back", () -> activity.findViewById(R.id.load_layout).getVisibility() == View.GONE);
            assertTrue(AccountManager.getInstance().getAccounts().isEmpty());
        }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.connection_timeout)));
    }

    private static void proxy(ServerSocket server) {
        // Sets the proxy on the static client of the sign-in screen; it applies to every later
        // request until removeParameter clears it.
        OmertaSignInActivity.client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
                new HttpHost("localhost", server.getLocalPort()));
    }

    /** A port whose queue of connections is full, so that a further connection times out. */
    private static ServerSocket unanswered() throws Exception {
        // Backlog 1 and no accept call: connections with a 500 ms timeout are opened until one
        // times out, which happens once the pending queue takes no more, and the still-open server
        // is returned.
        ServerSocket server = new ServerSocket(0, 1);
        try {
            while (true)
                new Socket().connect(new InetSocketAddress("localhost", server.getLocalPort()), 500);
        } catch (SocketTimeoutException full) {
            return server;
        }
    }

    @Test
    public void facebookSignIn() throws Exception {
        // This property decides the outcome. With this value the sign-in is expected to fail with
        // both error toasts and leave no account.
        System.setProperty("facebook.access_token", "nobody-token");
        // Built directly rather than through start, so closeAll never pauses it; it is paused by
        // hand below.
        ActivityController<OmertaSignInActivity> controller = Robolectric.buildActivity(OmertaSignInActivity.class);
        OmertaSignInActivity activity = controller.setup().get();
        click(activity.findViewById(R.id.facebook_login));
        waitFor("the error", () -> ShadowToast.showedToast(activity.getString(R.string.facebook_error)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.impossible_to_connect)));
        assertTrue(AccountManager.getInstance().getAccounts().isEmpty());

        System.setProperty("facebook.access_token", "fb-alice-token");
        // A working token but a proxy that never answers: expected to end with the timeout toast
        // and the form back.
        proxy(unanswered());
        click(activity.findViewById(R.id.facebook_login));
        waitFor("the timeout", () -> ShadowToast.showedToast(activity.getString(R.string.connection_timeout)));
        waitFor("the form back", () -> activity.findViewById(R.id.load_layout).getVisibility() == View.GONE);
        // Removing the proxy restores direct connections, so the third click signs in.
        OmertaSignInActivity.client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        click(activity.findViewById(R.id.facebook_login));
        waitFor("the contact list", () -> activity.isFinishing());
        controller.pause();
        assertEquals(Arrays.asList("alice@chat.example"), AccountManager.getInstance().getAccounts());
        waitFor("alice to connect", () -> account().getState().isConnected());

        // Sign out stays signed out; signing alice in again closes her old connection.
        AccountItem first = account();
        // Sign-out from the contact list menu, followed by the sign-in screen with the SIGNOUT
        // action.
        shadowOf(start(Robolectric.buildActivity(OmertaContactList.class))).clickMenuItem(R.id.sign_out);
        OmertaSignInActivity signOut = startSignIn("SIGNOUT");
        // Half a second of idling shows the screen does not finish on its own after sign-out.
        idleFor(500);
        assertFalse(signOut.isFinishing());
        click(signOut.findViewById(R.id.facebook_login));
        waitFor("alice again", signOut::isFinishing);
        // Cleared once used, so the property does not carry into other tests.
        System.clearProperty("facebook.access_token");
        waitFor("the old connection closed", () -> !first.getConnection().isConnected());
        waitFor("alice to connect", () -> account().getState().isConnected());
    }

    @Test
    public void passwordRecovery() throws Exception {
        OmertaSignInActivity activity = startSignIn(Intent.ACTION_MAIN);
        // An address without @ is refused on the device: the dialog stays and no toast appears.
        Dialog dialog = recover(activity, "nobody.mail.example");
        idleFor(500);
        assertTrue(dialog.isShowing());
        assertNull(ShadowToast.getLatestToast());

        // An unknown email, then the service unreachable, show the connection error.
        for (String email : new String[] {"nobody@mail.example", "bob@mail.example"}) {
            ShadowToast.reset();
            recover(activity, email);
            waitFor("the error", () -> ShadowToast.getLatestToast() != null);
            assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            // After the first round the proxy points at a closed port, which makes the second
            // email unreachable. The unknown email and the refused connection give the same toast.
            try (ServerSocket closed = new ServerSocket(0)) {
                proxy(closed);
            }
        }
        // Direct connections again, so the known address can succeed.
        OmertaSignInActivity.client.getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);

        recover(activity, "bob@mail.example");
        // Success shows an alert dialog rather than a toast, and its message is checked.
        waitFor("the alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(activity.getString(R.string.email_sent),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    private static Dialog recover(OmertaSignInActivity activity, String email) {
        // Each call opens a new recovery dialog and works on the latest one shown.
        click(activity.findViewById(R.id.tv_forgot_password));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.et_username)).setText(email);
        click(dialog.findViewById(R.id.btn_recover));
        return dialog;
    }

    @Test
    public void goXaShowsExtendedAway() throws Exception {
        // Alice's roster is emptied before signing in, so bob's request below is the only entry.
        clearRoster("alice");
        signIn("alice@mail.example", "alicepass");
        XMPPTCPConnection bob = peer("bob");
        Roster roster = Roster.getInstanceFor(bob);
        // Bob asks to see alice's presence; the wait below succeeds only once alice's side
        // approves and her presence reaches bob.
        roster.createItemAndRequestSubscription(JidCreate.bareFrom("alice@chat.example"), "alice", null);
        waitFor("alice's presence", () -> roster.getPresence(JidCreate.bareFromOrThrowUnchecked("alice@chat.example")).isAvailable());

        // The broadcast is expected to switch alice's presence mode to extended away, which bob
        // then sees as xa.
        Application.getInstance().sendBroadcast(GoXaReceiver.createIntent(Application.getInstance()));
        waitFor("xa", () -> roster.getPresence(JidCreate.bareFromOrThrowUnchecked("alice@chat.example")).getMode() == Presence.Mode.xa);
    }

    @Test
    public void authenticatorBindsAndAddsThroughSignIn() throws Exception {
        AccountAuthenticatorService service = Robolectric.buildService(AccountAuthenticatorService.class).create().get();
        // A binder is returned only for the authenticator action; any other action gets null.
        assertNotNull(service.onBind(new Intent(android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        assertNull(service.onBind(new Intent("other")));
        // Adding an account returns an intent for the sign-in screen instead of creating one
        // directly.
        Bundle result = AccountAuthenticator.getInstance().addAccount(null, "com.lanlalio.android", null, null, null);
        Intent intent = result.getParcelable(android.accounts.AccountManager.KEY_INTENT);
        assertEquals(OmertaSignInActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void leavingSignInWithoutAccountCloses() {
        ActivityController<OmertaSignInActivity> controller = Robolectric.buildActivity(OmertaSignInActivity.class).setup();
        // Recreated for a night mode change, then rotated in place: the application stays.
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        config.uiMode = Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(config);
        assertFalse(Application.getInstance().isClosing());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(config);
        // Destroying the last screen with no account closes the application and kills the process.
        controller.pause().stop().destroy();
        assertTrue(Application.getInstance().isClosing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
