// Stand-in for the Facebook Audience Network SDK (not served here): a full-screen ad for one
// placement. No ad service is reachable, so it never loads an ad: the listener is never called,
// isAdLoaded() stays false and show() shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
