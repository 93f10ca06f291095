/*
 * Single-method callback interface; onAccept takes a DialogBuilder as its argument.
 */
package com.lanlalio.android.ui.dialog;

public interface OnAcceptListener {
    void onAccept(DialogBuilder dialogBuilder);
}
