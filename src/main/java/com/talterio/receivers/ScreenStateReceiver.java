/*
 * Tracks the screen state: each on or off broadcast sets MyApplication.screenOn and posts a
 * Visibility event with the same value. Each screen-off also increments the session count, so one
 * session is counted per off transition.
 */
package com.talterio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talterio.MyApplication;
import com.talterio.data.Visibility;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.device.DeviceHelper;

import org.greenrobot.eventbus.EventBus;

public class ScreenStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_SCREEN_ON)) {
            MyApplication.screenOn = true;
            EventBus.getDefault().post(new Visibility(true));
            Logger.debug("SCREEN ON");
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            MyApplication.screenOn = false;
            EventBus.getDefault().post(new Visibility(false));
            Logger.debug("SCREEN OFF");
            DeviceHelper.incrementSessionCount();
        }

    }
}
