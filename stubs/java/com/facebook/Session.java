// Stand-in for the Facebook SDK (its sign-in service is not rebuilt here), written for this
// project's callers only; not the real SDK.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A sign-in session. Every state change of the active session is reported, on the main thread,
 * to the callbacks registered by a resumed UiLifecycleHelper.
 */
public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private static final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

    private SessionState state = SessionState.CREATED;
    private String accessToken;

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * The stand-in's sign-in: a new active session that, after the caller returns, opens with the
     * token of the system property facebook.access_token, or fails to open when none is set.
     */
    public static void openActiveSession() {
        // The SDK's overloads take an activity, a login-UI flag and a callback, but this one takes
        // none and shows no login screen.
        final Session session = new Session();
        final String token = System.getProperty("facebook.access_token");
        setActiveSession(session);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isEmpty()) {
                    session.setState(SessionState.CLOSED_LOGIN_FAILED);
                } else {
                    session.setState(SessionState.OPENING);
                    session.accessToken = token;
                    session.setState(SessionState.OPENED);
                }
            }
        });
    }

    /**
     * In the SDK, addCallback and removeCallback are public instance methods, but here they are
     * static and shared by whichever session is active.
     */
    static void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    static void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
        if (!state.isClosed())
            setState(SessionState.CLOSED);
    }

    private void setState(final SessionState newState) {
        state = newState;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notifyCallbacks(newState);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyCallbacks(newState);
                }
            });
        }
    }

    private void notifyCallbacks(SessionState newState) {
        if (this != activeSession)
            return;
        // A copy: a callback may pause its activity and unregister while we iterate.
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
            callback.call(this, newState, null);
    }
}
