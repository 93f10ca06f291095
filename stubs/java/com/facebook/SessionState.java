// Stand-in for the Facebook SDK (its sign-in service is not rebuilt here), written for this
// project's callers only; not the real SDK.
package com.facebook;

public enum SessionState {
    /**
     * The SDK also has CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED, and the latter counts as
     * opened.
     */
    CREATED, OPENING, OPENED, CLOSED_LOGIN_FAILED, CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED_LOGIN_FAILED || this == CLOSED;
    }
}
