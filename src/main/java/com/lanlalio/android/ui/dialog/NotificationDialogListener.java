/*
 * Combined listener for dialogs offering only cancel and accept.
 */
package com.lanlalio.android.ui.dialog;

public interface NotificationDialogListener extends OnCancelListener, OnAcceptListener {

}
