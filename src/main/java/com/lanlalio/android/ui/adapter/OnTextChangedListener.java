/*
 * Callback interface that reports an edit box and its new text.
 */
package com.lanlalio.android.ui.adapter;

import android.widget.EditText;

public interface OnTextChangedListener {
    /**
     * Calls when text changed.
     */
    void onTextChanged(EditText view, CharSequence sequence);
}
