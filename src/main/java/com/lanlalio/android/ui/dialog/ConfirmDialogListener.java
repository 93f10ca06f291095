/*
 * Combined listener for dialogs offering cancel, decline and accept.
 */
package com.lanlalio.android.ui.dialog;

public interface ConfirmDialogListener extends OnCancelListener, OnDeclineListener, OnAcceptListener {

}
