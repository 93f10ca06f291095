/*
 * Callback for account state changes, registered through Application.addUIListener and called by
 * AccountManager.
 */
package com.lanlalio.android.data.account;

import java.util.Collection;

public interface OnAccountChangedListener {
    /**
     * Called on the main thread on every state change of the given accounts.
     */
    void onAccountsChanged(Collection<String> accounts);
}
