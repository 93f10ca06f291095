/*
 * Builds alert dialogs whose buttons and cancel are all forwarded to one listener given at
 * construction. Each callback receives the builder itself, so the listener can tell dialogs apart
 * by getDialogId. The int-only button setters must be called before create, since a builder's
 * settings take effect when create runs.
 */
package com.lanlalio.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * AlertDialog.Builder that reports to its listener: the positive button as accept, the negative
 * button as decline, a cancel (back, touch outside) as cancel. Each is reported only when the
 * listener implements the matching On*Listener.
 */
public class DialogBuilder extends AlertDialog.Builder {

    private final String dialogId;
    /**
     * May be null: the instanceof checks then fail and the cancel hook skips the call, so a click
     * only dismisses the dialog.
     */
    private final OnCancelListener listener;

    public DialogBuilder(Context context, String dialogId, OnCancelListener listener) {
        super(context);
        this.dialogId = dialogId;
        this.listener = listener;
    }

    public String getDialogId() {
        return dialogId;
    }

    public DialogBuilder setPositiveButton(int textId) {
        setPositiveButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener instanceof OnAcceptListener)
                    ((OnAcceptListener) listener).onAccept(DialogBuilder.this);
            }
        });
        return this;
    }

    public DialogBuilder setNegativeButton(int textId) {
        setNegativeButton(textId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener instanceof OnDeclineListener)
                    ((OnDeclineListener) listener).onDecline(DialogBuilder.this);
            }
        });
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        // Set on every dialog this builder creates. A button click dismisses without cancelling,
        // so only back or an outside touch reaches onCancel.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onCancel(DialogBuilder.this);
            }
        });
        return dialog;
    }
}
