/*
 * Single-method callback interface; onCancel takes a DialogBuilder as its argument.
 */
package com.lanlalio.android.ui.dialog;

public interface OnCancelListener {
    void onCancel(DialogBuilder dialogBuilder);
}
