/*
 * Connection states of one account; only connected counts as connected.
 */
package com.lanlalio.android.data.connection;

public enum ConnectionState {
    offline, connecting, connected;

    public boolean isConnected() {
        return this == connected;
    }
}
