/*
 * Requests native ads from the StartApp SDK and turns them into AdOffer lists that are handed back
 * through AdManager.AdLoadCallback. loadNativeAds makes a single request. loadAllCampaigns makes
 * one request per placement, each with its own ad count and a label built from the stored
 * referrer. In each request, the SDK listener wraps every NativeAdDetails in a NativeAdOffer, maps
 * its store category through categoryFromName and drops repeated package names. A failed receive
 * delivers nothing to the callback, while a NullPointerException while starting a request delivers
 * an empty list.
 */
package com.talterio.helpers.datamanager.a;

import android.app.Application;
import android.content.Context;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;
import com.talterio.R;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.datamanager.ads.AdOffer;
import com.talterio.helpers.datamanager.ads.NativeAdOffer;
import com.talterio.helpers.device.PreferenceUtils;

import java.util.ArrayList;

public class StartAppLoader {

    public static void initSdk(Application application) {
        StartAppSDK.init(application, "000000000", "YOUR_APP_ID", false);
    }

    /**
     * Asks for up to 100 ads without automatic bitmap download and reports them as
     * START_APP_BANNER with a null placement, since this request is not tied to a placement. The
     * callback runs from the SDK listener, not before this method returns.
     */
    public static void loadNativeAds(Context context, AdManager.AdLoadCallback callback) {
        StartAppNativeAd nativeAd = new StartAppNativeAd(context);
        NativeAdPreferences nativePrefs = new NativeAdPreferences()
                .setAdsNumber(100)
                .setAutoBitmapDownload(false);
        nativePrefs.setPrimaryImageSize(4);

        String referrer = PreferenceUtils.getStringResource(R.string.key_referrer, null);
        if (referrer != null) {
            String label = "Banner - " + referrer;
        }
        try {
            nativeAd.loadAd(nativePrefs, new AdEventListener() {

                @Override
                public void onReceiveAd(Ad ad) {

                    // Duplicate packages are found by a linear scan of the offers collected so
                    // far. For packages A, B, A, two offers result. Ads with a null package skip
                    // the check and are always kept.
                    ArrayList<AdOffer> loadedAds = new ArrayList<>();
                    for (NativeAdDetails nativeAdDetails : nativeAd.getNativeAds()) {

                        String packageName = nativeAdDetails.getPackacgeName();
                        if (packageName != null) {
                            boolean exists = false;
                            for (AdOffer adOffer : loadedAds) {
                                if (packageName.equals(adOffer.getPackageName())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) continue; // skip ads whose package is already listed
                        }

                        // The category is mapped only after the duplicate check, so skipped ads
                        // are never converted.
                        String category = nativeAdDetails.getCategory();
                        AdManager.AdCategory adCategory = categoryFromName(category);
                        NativeAdOffer adOffer = new NativeAdOffer(nativeAdDetails, adCategory);
                        loadedAds.add(adOffer);
                    }
                    callback.onAdsLoaded(loadedAds, AdManager.AdProvider.START_APP_BANNER, null);
                }

                // A failed request never reaches the callback, so the caller gets no delivery for
                // it.
                @Override
                public void onFailedToReceiveAd(Ad ad) {}
            });
            nativeAd.getNativeAds();
        } catch (NullPointerException e) {
            e.printStackTrace();
            // An empty list is still delivered under the same provider, so the caller hears back
            // even when the request could not be started.
            callback.onAdsLoaded(new ArrayList<AdOffer>(), AdManager.AdProvider.START_APP_BANNER, null);
        }
    }

    /**
     * Starts eight independent requests in this order, with ad counts of 100, 30, 50, 4, 100, 4, 4
     * and 6. Each successful request calls the callback once, tagged with its own placement, so
     * the caller can receive up to eight separate deliveries.
     */
    public static void loadAllCampaigns(Context context, AdManager.AdLoadCallback callback) {
        // The referrer is read once and shared by every campaign label built below.
        String referrer = PreferenceUtils.getStringResource(R.string.key_referrer, null);
        Logger.debug("Refferer: " + referrer);
        loadCampaign(context, callback, 100, campaignLabel(AdManager.AdPlacement.IN_APP_STORE, referrer), AdManager.AdPlacement.IN_APP_STORE);
        loadCampaign(context, callback, 30, campaignLabel(AdManager.AdPlacement.FOLDER, referrer), AdManager.AdPlacement.FOLDER);
        loadCampaign(context, callback, 50, campaignLabel(AdManager.AdPlacement.SONAR, referrer), AdManager.AdPlacement.SONAR);
        loadCampaign(context, callback, 4, campaignLabel(AdManager.AdPlacement.ALL_APP_ACTIVITY, referrer), AdManager.AdPlacement.ALL_APP_ACTIVITY);
        loadCampaign(context, callback, 100, campaignLabel(AdManager.AdPlacement.ONLINE_GAME, referrer), AdManager.AdPlacement.ONLINE_GAME);
        loadCampaign(context, callback, 4, campaignLabel(AdManager.AdPlacement.SEARCH_ACTIVITY, referrer), AdManager.AdPlacement.SEARCH_ACTIVITY);
        loadCampaign(context, callback, 4, campaignLabel(AdManager.AdPlacement.SHUFFLE, referrer), AdManager.AdPlacement.SHUFFLE);
        loadCampaign(context, callback, 6, campaignLabel(AdManager.AdPlacement.AD_ICON, referrer), AdManager.AdPlacement.AD_ICON);
    }

    /**
     * The parameters are final because the anonymous listener captures them. Results are tagged
     * START_APP with the given placement, so the caller can tell the deliveries from each request
     * apart.
     */
    private static void loadCampaign(final Context context, final AdManager.AdLoadCallback callback, int numOfAds, String campaign, final AdManager.AdPlacement placement) {
        final StartAppNativeAd nativeAd = new StartAppNativeAd(context);
        NativeAdPreferences nativePrefs = new NativeAdPreferences()
                .setAdsNumber(numOfAds)
                .setAutoBitmapDownload(false);
        // Uses a fixed 100x100 bitmap size, unlike the primary image size used by loadNativeAds.
        nativePrefs.setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE100X100);
        try {
            nativeAd.loadAd(nativePrefs, new AdEventListener() {
                @Override
                public void onReceiveAd(Ad ad) {
                    ArrayList<AdOffer> loadedAds = new ArrayList<>();
                    for (NativeAdDetails nativeAdDetails : nativeAd.getNativeAds()) {

                        // The category is computed before the duplicate check here, because the
                        // ONLINE_GAME filter below depends on it.
                        String category = nativeAdDetails.getCategory();
                        AdManager.AdCategory adCategory = categoryFromName(category);

                        // For ONLINE_GAME only GAMES ads are kept. A category "GAME_PUZZLE" maps
                        // to GAMES and stays, while "Tools" maps to TOOLS and is skipped.
                        // categoryFromName never returns null, so calling equals on the result
                        // cannot fail.
                        if(placement.equals(AdManager.AdPlacement.ONLINE_GAME) && !adCategory.equals(AdManager.AdCategory.GAMES)) continue;

                        // The same duplicate-package check as in loadNativeAds runs after the game
                        // filter, so filtered-out ads never count as existing packages.
                        String packageName = nativeAdDetails.getPackacgeName();
                        if (packageName != null) {
                            boolean exists = false;
                            for (AdOffer adOffer : loadedAds) {
                                if (packageName.equals(adOffer.getPackageName())) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (exists) continue; // skip ads whose package is already listed
                        }
                        NativeAdOffer adOffer = new NativeAdOffer(nativeAdDetails, adCategory);
                        loadedAds.add(adOffer);
                    }
                    callback.onAdsLoaded(loadedAds, AdManager.AdProvider.START_APP, placement);
                }
                @Override
                public void onFailedToReceiveAd(Ad ad) {}
            });
            nativeAd.getNativeAds();
        } catch (NullPointerException e) {
            e.printStackTrace();
            // An empty list keeps the per-placement delivery contract when the request throws a
            // NullPointerException before the listener runs.
            callback.onAdsLoaded(new ArrayList<AdOffer>(), AdManager.AdProvider.START_APP, placement);
        }
    }

    /**
     * Never returns null: a null or unlisted category falls back to GENERAL. All matching is
     * case-sensitive. "Business" maps to BUSINESS, but "business" falls to GENERAL. Likewise, only
     * lowercase "finance" matches that case.
     */
    private static AdManager.AdCategory categoryFromName(String category) {
        AdManager.AdCategory adCategory;
        if (category == null) {
            adCategory = AdManager.AdCategory.GENERAL;
        } else if (category.contains("GAME")) {
            adCategory = AdManager.AdCategory.GAMES;
        } else {
            switch (category) {
                case "finance":
                case "Business":
                    adCategory = AdManager.AdCategory.BUSINESS;
                    break;
                case "News & Magazines":
                case "Comics":
                case "Books & References":
                case "Education":
                    adCategory = AdManager.AdCategory.NEWS;
                    break;
                case "Media & Video":
                case "Music & Audio":
                    adCategory = AdManager.AdCategory.MEDIA;
                    break;
                case "Travel & Local":
                case "Transportation":
                    adCategory = AdManager.AdCategory.TRAVEL;
                    break;
                case "Health & Fitness":
                case "Medical":
                case "Shopping":
                case "Lifestyle":
                case "Sport":
                case "Weather":
                    adCategory = AdManager.AdCategory.LIFESTYLE;
                    break;
                case "Social":
                    adCategory = AdManager.AdCategory.SOCIAL;
                    break;
                case "Entertainment":
                case "Libraries & Demo":
                    adCategory = AdManager.AdCategory.ENTERTAINMENT;
                    break;
                case "Personalization":
                case "Widgets":
                case "Live Wallpaper":
                    adCategory = AdManager.AdCategory.PERSONALIZATION;
                    break;
                case "Tools":
                    adCategory = AdManager.AdCategory.TOOLS;
                    break;
                case "Photography":
                    adCategory = AdManager.AdCategory.PHOTOGRAPHY;
                    break;
                case "Productivity":
                    adCategory = AdManager.AdCategory.TOOLS;
                    break;
                default:
                    adCategory = AdManager.AdCategory.GENERAL;
                    break;
            }
        }
        return adCategory;
    }

    /**
     * Builds "<placement text> - <referrer>", or "<placement text> - Non Campaign" when no
     * referrer is stored. For example, FOLDER with referrer "abc" gives "folder - abc", and with a
     * null referrer gives "folder - Non Campaign".
     */
    private static String campaignLabel(AdManager.AdPlacement adPlacement, String referrer) {
        String campaign = null;
        switch (adPlacement) {
            case SONAR:
                campaign = "sonar";
                break;
            case FOLDER:
                campaign = "folder";
                break;
            case SHUFFLE:
                campaign = "shuffle";
                break;
            case IN_APP_STORE:
                campaign = "in app store";
                break;
            case ALL_APP_ACTIVITY:
                campaign = "all apps";
                break;
            case ONLINE_GAME:
                campaign = "online games";
                break;
            case SEARCH_ACTIVITY:
                campaign = "search";
                break;
            case AD_ICON:
                campaign = "ad icon";
                break;
            default:
                break;
        }
        return referrer != null ? campaign + " - " + referrer : campaign + " - Non Campaign";
    }

}
