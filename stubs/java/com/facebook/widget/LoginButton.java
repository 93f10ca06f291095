// Stand-in for the Facebook SDK (its sign-in service is not rebuilt here), written for this
// project's callers only; not the real SDK.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

/**
 * A click first calls the listener the app set, then opens a new active session.
 */
public class LoginButton extends Button {

    private OnClickListener appListener;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appListener != null)
                    appListener.onClick(v);
                // Always opens a new session, while the SDK's button offers to log out instead
                // when a session is open.
                Session.openActiveSession();
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        appListener = listener;
    }
}
