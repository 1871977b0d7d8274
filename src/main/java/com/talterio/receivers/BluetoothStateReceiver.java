/*
 * Turns Bluetooth adapter state broadcasts into EventBus Toggle events. It posts true once the
 * adapter is fully on and false once it is fully off. The turning-on and turning-off states are
 * only logged, so subscribers see each change once.
 */
package com.talterio.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talterio.data.Toggle;
import com.talterio.helpers.common.log.Logger;

import org.greenrobot.eventbus.EventBus;

public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // ERROR is the default when the extra is missing. It matches no case, so nothing is
            // posted or logged.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    Logger.debug("Bluetooth off");
                    EventBus.getDefault().post(new Toggle(false));
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Logger.debug("Turning Bluetooth off...");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Logger.debug("Bluetooth on");
                    EventBus.getDefault().post(new Toggle(true));
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    Logger.debug("Turning Bluetooth on...");
                    break;
            }
        }
    }
}
