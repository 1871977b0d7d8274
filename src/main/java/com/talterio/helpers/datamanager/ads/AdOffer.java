/*
 * Holds one ad's package name, store URL, title, image URL, categories and rating, and opens an ad
 * when it is clicked. openAd first raises a click counter kept in preferences. It then either
 * hands native offers to NativeAdOffer.click or builds a store intent from the package id cut out
 * of the store URL. The store intent tries the market: scheme first and falls back to the Google
 * Play web page when no activity can handle that scheme.
 */
package com.talterio.helpers.datamanager.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talterio.R;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.datamanager.AdManager.AdCategory;
import com.talterio.helpers.datamanager.AdManager.AdPlacement;

import java.util.ArrayList;

public class AdOffer {

    private String packageName;
    private String storeUrl;
    private String title;
    private String imageUrl;

    /**
     * Categories this offer belongs to; the list passed to the constructor is kept as given, not
     * copied.
     */
    private ArrayList<AdCategory> items;
    /**
     * Stays 0 unless the six-argument constructor is used.
     */
    private float rating;

    public AdOffer(String packageName, String storeUrl, String title, ArrayList<AdCategory> categories, String imageUrl) {
        this.packageName = packageName;
        items = categories;
        this.title = title;
        this.imageUrl = imageUrl;
        this.storeUrl = storeUrl;
    }

    public AdOffer(String packageName, String storeUrl, String title, AdCategory category, String imageUrl) {
        // Wraps the single category in a new one-element list so every constructor ends in the
        // list-based one.
        this(packageName, storeUrl, title, new ArrayList<AdCategory>(){{add(category);}}, imageUrl);
    }

    public AdOffer(String packageName, String storeUrl, String title, AdCategory category, String imageUrl, float rating) {
        this(packageName, storeUrl, title, category, imageUrl);
        this.rating = rating;
    }

    public String getStoreUrl() {
        return storeUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getPackageName() {
        return packageName;
    }

    public ArrayList<AdCategory> getItems() {
        return items;
    }

    public static void openAd(Context context, AdOffer ad, AdPlacement placement) {
        // A null ad does nothing, not even a counter update.
        if (ad != null) {
            //increment click counter
            int adClicks = PreferenceUtils.getIntResource(R.string.key_ad_click, 0);
            // The counter stops at 4: a stored 3 becomes 4 and is saved, while a stored 4 is left
            // as it is and not written again.
            if (adClicks < 4) {
                adClicks++;
                if (adClicks == 4) {
                }
                PreferenceUtils.putResourceValue(R.string.key_ad_click, adClicks);
            }

            //open ad
            if (ad instanceof NativeAdOffer) {
                NativeAdOffer.click(context, (NativeAdOffer) ad);
            } else {
                //open play store
                String parts[] = ad.getStoreUrl().split("id=");
                String packageName = parts[1];

                Intent appStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                // NEW_TASK lets the intent start from a context that is not an activity.
                appStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(appStoreIntent);
                } catch (ActivityNotFoundException e) {
                    // Reached only when nothing handles market: URIs; the same package id goes
                    // into the web store address.
                    Intent webStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                    webStoreIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(webStoreIntent);
                }
            }
        }
    }
}
