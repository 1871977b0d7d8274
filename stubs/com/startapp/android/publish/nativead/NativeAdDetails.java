// Stand-in for the StartApp SDK (not served here): one native ad as delivered by
// StartAppNativeAd. A test builds it with the values its getters return (the getter name
// getPackacgeName is spelled as the callers spell it). sendImpression and sendClick report
// nothing anywhere; they are counted so a test can read them.
package com.startapp.android.publish.nativead;

import android.content.Context;

public class NativeAdDetails {

    private final String title;
    private final String packageName;
    private final String category;
    private final String imageUrl;
    private final float rating;
    private int impressions;
    private int clicks;

    public NativeAdDetails(String title, String packageName, String category, String imageUrl, float rating) {
        this.title = title;
        this.packageName = packageName;
        this.category = category;
        this.imageUrl = imageUrl;
        this.rating = rating;
    }

    public String getTitle() {
        return title;
    }

    public String getPackacgeName() {
        return packageName;
    }

    public String getCategory() {
        return category;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public float getRating() {
        return rating;
    }

    public void sendImpression(Context context) {
        impressions++;
    }

    public void sendClick(Context context) {
        clicks++;
    }

    /** Number of sendImpression calls so far. */
    public int getImpressions() {
        return impressions;
    }

    /** Number of sendClick calls so far. */
    public int getClicks() {
        return clicks;
    }
}
