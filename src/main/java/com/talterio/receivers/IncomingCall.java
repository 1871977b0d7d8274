/*
 * Broadcast receiver whose onReceive returns without acting on the intent it gets.
 */
package com.talterio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IncomingCall extends BroadcastReceiver {
    public IncomingCall() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
