// Stand-in for the StartApp SDK (not served here): the full-screen ad. No ad service is
// reachable, so showAd shows nothing.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public static void showAd(Context context) {
    }
}
