/*
 * No-op avatar helper used when contacts are unsupported; updateAvatar leaves the image untouched.
 */
package com.lanlalio.android.ui.helper;

import android.widget.ImageView;

import com.lanlalio.android.data.roster.AbstractContact;

public class DummyAvatarInflaterHelper extends AbstractAvatarInflaterHelper
{

    @Override
    public void updateAvatar(ImageView imageView, AbstractContact abstractContact) {
        // Do nothing
    }
}
