// Stand-in for the StartApp SDK (not served here): the options of a native ad request. Only the
// number of ads changes what StartAppNativeAd delivers; the image options have no effect.
package com.startapp.android.publish.nativead;

public class NativeAdPreferences {

    public enum NativeAdBitmapSize {
        SIZE100X100
    }

    private int adsNumber = 1;

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        this.adsNumber = adsNumber;
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setPrimaryImageSize(int primaryImageSize) {
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize imageSize) {
        return this;
    }

    int getAdsNumber() {
        return adsNumber;
    }
}
