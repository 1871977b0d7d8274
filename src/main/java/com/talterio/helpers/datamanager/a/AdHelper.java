/*
 * Static helpers for ad loading: one maps a category string to an AdManager.AdCategory by its
 * position in a caller-supplied name array, and two check device conditions. One reports whether
 * there is a connected active network, and the other whether Google Play services report SUCCESS.
 * None of the methods keeps state between calls.
 */
package com.talterio.helpers.datamanager.a;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.datamanager.AdManager;

public class AdHelper {

    /**
     * The category is compared against names[1] through names[12] in order, and the first equal
     * entry wins; names[0] is never read. Reading stops at the first match, so a match on names[3]
     * returns BUSINESS without touching names[4..12]. A null category returns null without reading
     * the array. A category that matches none of the entries also returns null, and in that case
     * the array must hold at least 13 elements.
     */
    public static AdManager.AdCategory parseCategory(String category, String[] names) {
        AdManager.AdCategory adCategory = null;
        if(category != null) {
            if (category.equals(names[1])) {
                adCategory = AdManager.AdCategory.NEWS;
            } else if (category.equals(names[2])) {
                adCategory = AdManager.AdCategory.MEDIA;
            } else if (category.equals(names[3])) {
                adCategory = AdManager.AdCategory.BUSINESS;
            } else if (category.equals(names[4])) {
                adCategory = AdManager.AdCategory.TRAVEL;
            } else if (category.equals(names[5])) {
                adCategory = AdManager.AdCategory.LIFESTYLE;
            } else if (category.equals(names[6])) {
                adCategory = AdManager.AdCategory.SOCIAL;
            } else if (category.equals(names[7])) {
                adCategory = AdManager.AdCategory.ENTERTAINMENT;
            } else if (category.equals(names[8])) {
                adCategory = AdManager.AdCategory.PERSONALIZATION;
            } else if (category.equals(names[9])) {
                adCategory = AdManager.AdCategory.TOOLS;
            } else if (category.equals(names[10])) {
                adCategory = AdManager.AdCategory.PHOTOGRAPHY;
            } else if (category.equals(names[11])) {
                adCategory = AdManager.AdCategory.LIFESTYLE;
            } else if (category.equals(names[12])) {
                adCategory = AdManager.AdCategory.GAMES;
            }
        }
        return adCategory;
    }

    /**
     * Returns true only when an active NetworkInfo exists and reports itself connected. Any
     * exception, such as a missing service, leaves the result false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isAvailable = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                isAvailable = true;
            }
        } catch (Exception e) {}
        return isAvailable;
    }

    public static boolean isPlayServicesAvailable(Context context) {
        // Starts as true, so when the Play services call throws NoSuchMethodError or
        // IllegalStateException, the error is reported and ads are still treated as available. Any
        // result other than SUCCESS gives false.
        boolean isAvailable = true;
        try {
            isAvailable = (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == com.google.android.gms.common.ConnectionResult.SUCCESS);
        } catch (NoSuchMethodError e) {
            ErrorReporter.reportError(e);
        } catch (IllegalStateException e) {
            ErrorReporter.report(e);
        }
        return isAvailable;
    }

}
