/*
 * Wraps a StartApp NativeAdDetails as an AdOffer, copying its package name, title, image URL and
 * rating into the base fields with a null store URL. Because of that null URL, clicks must go
 * through click, which calls the SDK's sendClick instead of building a store intent.
 */
package com.talterio.helpers.datamanager.ads;

import android.content.Context;

import com.startapp.android.publish.nativead.NativeAdDetails;
import com.talterio.helpers.datamanager.AdManager.AdCategory;

public class NativeAdOffer extends AdOffer {

    private NativeAdDetails details;

    public NativeAdOffer(NativeAdDetails details, AdCategory category) {
        super(details.getPackacgeName(), null, details.getTitle(), category, details.getImageUrl(), details.getRating());
        this.details = details;
    }

    public NativeAdDetails getDetails() {
        return details;
    }

    public static void click(Context context, NativeAdOffer ad) {
        ad.getDetails().sendClick(context);
    }
}
