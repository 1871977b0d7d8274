// Stand-in for the StartApp SDK (not served here): loads native ads. No ad service is reachable,
// so it delivers only the ads a test hands it with serveAds: loadAd takes up to
// setAdsNumber(n) of them and, posted on the main looper as a network answer would be, makes them
// the result of getNativeAds and calls onReceiveAd; with none served it calls
// onFailedToReceiveAd.
package com.startapp.android.publish.nativead;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;

import java.util.ArrayList;
import java.util.List;

public class StartAppNativeAd extends Ad {

    private static final ArrayList<NativeAdDetails> servedAds = new ArrayList<>();

    private ArrayList<NativeAdDetails> nativeAds = new ArrayList<>();

    public StartAppNativeAd(Context context) {
    }

    /** Test hook: every later loadAd delivers (up to its ads number of) these ads. */
    public static void serveAds(List<NativeAdDetails> ads) {
        servedAds.clear();
        servedAds.addAll(ads);
    }

    /** Test hook: back to serving no ads. */
    public static void clearServedAds() {
        servedAds.clear();
    }

    public void loadAd(NativeAdPreferences preferences, final AdEventListener listener) {
        final ArrayList<NativeAdDetails> loaded =
                new ArrayList<>(servedAds.subList(0, Math.min(preferences.getAdsNumber(), servedAds.size())));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                nativeAds = loaded;
                if (loaded.isEmpty()) {
                    listener.onFailedToReceiveAd(StartAppNativeAd.this);
                } else {
                    listener.onReceiveAd(StartAppNativeAd.this);
                }
            }
        });
    }

    public ArrayList<NativeAdDetails> getNativeAds() {
        return nativeAds;
    }
}
