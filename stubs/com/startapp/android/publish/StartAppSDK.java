// Stand-in for the StartApp SDK (not served here): SDK start-up with the app's ids. There is
// nothing to start; both forms only write to the Android log.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppSDK {

    private static final String TAG = "StartAppSDK";

    /**
     * returnAds is ignored here, unlike the SDK's switch for return ads.
     */
    public static void init(Context context, String appId, boolean returnAds) {
        Log.d(TAG, "init " + appId);
    }

    public static void init(Context context, String devId, String appId, boolean returnAds) {
        Log.d(TAG, "init " + devId + " " + appId);
    }
}
