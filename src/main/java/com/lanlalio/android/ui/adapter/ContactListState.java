package com.lanlalio.android.ui.adapter;

/**
 * Connection state of the contact list, taken over all accounts together.
 */
public enum ContactListState {
    /**
     * Application is offlined or all accounts are offlined.
     */
    offline,

    /**
     * Some accounts are connecting but no accounts are online for now.
     */
    connecting,

    /**
     * At least one account is connected.
     */
    online,
}
