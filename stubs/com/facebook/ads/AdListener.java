// Stand-in for the Facebook Audience Network SDK (not served here): the callbacks of an ad load,
// exactly the three that LoadingActivity implements.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
