/*
 * Broadcast receiver that calls goXa on the shared AccountManager instance for every broadcast it
 * receives, and createIntent builds an explicit intent addressed to this receiver.
 */
package com.lanlalio.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanlalio.android.data.account.AccountManager;

public class GoXaReceiver extends BroadcastReceiver{
    public static Intent createIntent(Context context){
        return new Intent(context, GoXaReceiver.class);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AccountManager.getInstance().goXa();
    }
}
