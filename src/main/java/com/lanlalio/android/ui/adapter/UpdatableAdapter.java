package com.lanlalio.android.ui.adapter;

/**
 * Argument-free change hook. The caller does not say what changed.
 */
public interface UpdatableAdapter {
    /**
     * Calls when something changed.
     */
    void onChange();
}
