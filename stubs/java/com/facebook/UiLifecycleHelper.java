// Stand-in for the Facebook SDK (its sign-in service is not rebuilt here), written for this
// project's callers only; not the real SDK.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ties a session callback to an activity: it hears the active session's state changes while the
 * activity is resumed.
 */
public class UiLifecycleHelper {

    private final Session.StatusCallback callback;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session session = Session.getActiveSession();
        if (session == null || session.isClosed())
            Session.setActiveSession(new Session());
    }

    public void onResume() {
        Session.addCallback(callback);
    }

    public void onPause() {
        Session.removeCallback(callback);
    }

    public void onDestroy() {
    }

    /**
     * This is empty here, while the SDK's helper passes the result to the active session, which
     * completes a login.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
