/*
 * On any broadcast it receives, shows a shuffled ad through AdManager when the device reports a
 * network, and otherwise shows the no-internet toast.
 */
package com.talterio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talterio.R;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.device.DeviceHelper;

public class OffersBroadcastReceiver extends BroadcastReceiver {
    public OffersBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DeviceHelper.isNetworkAvailable(context)) {
            AdManager.showShuffleAd(context);
        } else {
            DeviceHelper.showToastResource(context, R.string.no_internet);
        }
    }
}
