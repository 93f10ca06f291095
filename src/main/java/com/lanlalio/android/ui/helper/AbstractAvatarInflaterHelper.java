/*
 * Chooses the avatar helper once, at creation: AvatarInflaterHelper when contacts are supported,
 * otherwise a no-op dummy, so callers can call updateAvatar unconditionally.
 */
package com.lanlalio.android.ui.helper;

import android.widget.ImageView;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.roster.AbstractContact;

public abstract class AbstractAvatarInflaterHelper
{
    public static AbstractAvatarInflaterHelper createAbstractContactInflaterHelper() {
        return Application.getInstance().isContactsSupported()
                ? new AvatarInflaterHelper()
                : new DummyAvatarInflaterHelper();
    }

    public abstract void updateAvatar(ImageView imageView, AbstractContact abstractContact);
}
