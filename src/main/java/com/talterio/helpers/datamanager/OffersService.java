/*
 * Started service that waits for a network before refreshing ads. Its poll task runs on the
 * handler created in onStartCommand and checks connectivity every 30 seconds. With a network it
 * calls refreshAds and stops. Without one it reposts itself only while AdManager.isAdsEmpty()
 * holds and pollCount is under its limit, and otherwise it stops. pollCount is static, so it
 * carries over between service instances until a successful refresh resets it to 0.
 */
package com.talterio.helpers.datamanager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.talterio.helpers.datamanager.a.AdHelper;

public class OffersService extends Service {

    private Handler handler;
    private Runnable pollTask;
    private final int pollIntervalMs = 30000;
    private static int pollCount = 0; // 120 polls at 30 s = 1h

    public OffersService() {
        pollTask = new Runnable() {
            public void run() {
                final Context appContext = getApplicationContext();
                if (AdHelper.isNetworkAvailable(appContext)) {
                    pollCount = 0;
                    AdManager.refreshAds(appContext, false);
                    stopSelf();
                } else if (AdManager.isAdsEmpty() && pollCount < 120){
                    pollCount++;
                    handler.postDelayed(this, pollIntervalMs);
                } else {
                    stopSelf();
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Created on the main thread, so the polling runs on the main looper. A start while a poll
        // is pending replaces that poll chain.
        if (handler != null) {
            handler.removeCallbacks(pollTask);
        }
        handler = new Handler();
        handler.post(pollTask);
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending polls are removed so that none fires after the service is destroyed.
        if (handler != null) {
            handler.removeCallbacks(pollTask);
        }
    }
}
