/*
 * Summary of all accounts from AccountManager.getCommonState; empty means there are no accounts.
 */
package com.lanlalio.android.data.account;

/**
 * State of all accounts together.
 */
public enum CommonState {
    empty, offline, connecting, online
}
