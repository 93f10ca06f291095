package com.lanlalio.android.data.account;

/**
 * Settings of one account; adapters only name the type.
 */
public class AccountConfiguration {
}
