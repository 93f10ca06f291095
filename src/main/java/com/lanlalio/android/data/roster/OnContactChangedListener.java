/*
 * Callback for roster and presence changes; RosterManager always passes an empty collection, so
 * listeners reload all contacts.
 */
package com.lanlalio.android.data.roster;

import com.lanlalio.android.data.entity.BaseEntity;

import java.util.Collection;

public interface OnContactChangedListener {
    /**
     * Called on the main thread when roster entries or their presence change.
     */
    void onContactsChanged(Collection<BaseEntity> entities);
}
