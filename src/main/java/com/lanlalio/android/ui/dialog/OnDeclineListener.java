/*
 * Single-method callback interface; onDecline takes a DialogBuilder as its argument.
 */
package com.lanlalio.android.ui.dialog;

public interface OnDeclineListener {
    void onDecline(DialogBuilder dialogBuilder);
}
