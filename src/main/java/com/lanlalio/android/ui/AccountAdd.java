package com.lanlalio.android.ui;

import android.app.Activity;

/**
 * Screen that adds an account.
 */
public class AccountAdd extends Activity {
}
