/*
 * Links a contact badge to the system contact whose email matches the contact's user address.
 */
package com.lanlalio.android.ui.helper;

import android.widget.ImageView;
import android.widget.QuickContactBadge;

import com.lanlalio.android.data.roster.AbstractContact;

/**
 * Binds a QuickContactBadge to the system contact with the contact's address.
 */
public class AvatarInflaterHelper extends AbstractAvatarInflaterHelper {

    @Override
    public void updateAvatar(ImageView imageView, AbstractContact abstractContact) {
        // Other image views are left unchanged; true defers the contacts lookup until the badge is
        // tapped.
        if (imageView instanceof QuickContactBadge)
            ((QuickContactBadge) imageView).assignContactFromEmail(abstractContact.getUser(), true);
    }
}
