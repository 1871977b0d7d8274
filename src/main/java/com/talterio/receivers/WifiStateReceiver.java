/*
 * Posts an EventBus Choice event of true when Wi-Fi reaches the enabled state and false when it
 * reaches disabled. The enabling, disabling and unknown states post nothing.
 */
package com.talterio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.talterio.data.Choice;

import org.greenrobot.eventbus.EventBus;

public class WifiStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The state is read before the action is checked; UNKNOWN is the default when the extra is
        // absent and matches neither branch.
        int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        String action = intent.getAction();

        // Other actions skip the event posting but still reach the connectivity query below.
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                EventBus.getDefault().post(new Choice(true));
            } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                EventBus.getDefault().post(new Choice(false));
            }
        }

        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        }
    }
}
