/*
 * Keeps in-memory pools of ad offers and hands out picks from them to the app's screens. Loaders
 * report their results through the shared listener, which feeds storeAds. Each result replaces the
 * whole pool for its provider, or, when the provider is START_APP, the pool for its placement.
 * Readers such as getAdsForPlacement then fill a fixed quota by drawing from the pools in a set
 * order; addAds skips offers already picked and packages already used, and each native offer
 * handed out gets an impression sent. All pools are static, so every caller shares them for the
 * life of the process, and startOffersService is the entry point that gets refreshes going.
 */
package com.talterio.helpers.datamanager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.nativead.NativeAdDetails;
import com.talterio.helpers.datamanager.a.AdHelper;
import com.talterio.helpers.datamanager.a.StartAppLoader;
import com.talterio.helpers.datamanager.ads.AdOffer;
import com.talterio.helpers.datamanager.ads.NativeAdOffer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class AdManager {

    /**
     * Pools are keyed by provider here and, for START_APP results, by placement below. storeAds
     * only ever replaces a whole pool and never appends to one.
     */
    private static ArrayList<AdOffer> parseAds = new ArrayList<>();
    private static ArrayList<AdOffer> googlePlayAds = new ArrayList<>();
    private static ArrayList<AdOffer> clickMobAds = new ArrayList<>();

    //Store Ads

    private static ArrayList<AdOffer> inAppStoreAds = new ArrayList<>();
    private static ArrayList<AdOffer> folderAds = new ArrayList<>();
    private static ArrayList<AdOffer> sonarAds = new ArrayList<>();
    private static ArrayList<AdOffer> allAppAds = new ArrayList<>();
    private static ArrayList<AdOffer> onlineGameAds = new ArrayList<>();
    private static ArrayList<AdOffer> searchAds = new ArrayList<>();
    private static ArrayList<AdOffer> shuffleAds = new ArrayList<>();
    private static ArrayList<AdOffer> adIconAds = new ArrayList<>();
    private static ArrayList<AdOffer> startAppBannerAds = new ArrayList<>();

    /**
     * Callback a loader uses to hand over one batch of offers. The provider and placement passed
     * with it decide which pool receives the batch.
     */
    public interface AdLoadCallback {
        void onAdsLoaded(ArrayList<AdOffer> ads, AdProvider provider, AdPlacement placement);
    }

    /**
     * Shared listener passed to every StartAppLoader call in this class; it only forwards each
     * batch to storeAds.
     */
    static AdLoadCallback listener = new AdLoadCallback() {
        @Override
        public void onAdsLoaded(ArrayList<AdOffer> ads, AdProvider provider, AdPlacement placement) {
            storeAds(ads, provider, placement);
        }
    };

    /**
     * When Play Services are present a recurring GCM task is also scheduled. The offers service is
     * still started right away in both cases, so a first load does not wait for that task's
     * execution window.
     */
    public static void startOffersService(Context appContext) {
        if (AdHelper.isPlayServicesAvailable(appContext)) {
            GcmScheduleService.scheduleOffersTask(appContext);
        }
        Intent intent = new Intent(appContext, OffersService.class);
        appContext.startService(intent);
    }

    /**
     * Both loader calls are posted to the main looper, so this may be called from any thread, and
     * both report through listener into storeAds.
     */
    static void refreshAds(Context appContext, boolean fromGcm) {
        final WeakReference<Context> contextRef = new WeakReference<>(appContext);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                StartAppLoader.loadAllCampaigns(contextRef.get(), listener);
                StartAppLoader.loadNativeAds(contextRef.get(), listener);
            }
        });

        // Only a non-GCM refresh arranges its own repeat: 3600000 ms (one hour) later it restarts
        // OffersService, which refreshes again once a network is up. A GCM-driven refresh instead
        // relies on GcmScheduleService booking its next task.
        if (!fromGcm) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(appContext, OffersService.class);
                    appContext.startService(intent);
                }
            }, 3600000); // refetch
        }
    }

    /**
     * Every batch clears its target pool before adding, so an empty batch empties that pool and
     * readers only ever see the latest batch.
     */
    private static void storeAds(ArrayList<AdOffer> ads, AdProvider provider, AdPlacement placement) {
        switch (provider) {
            case PARSE: {
                parseAds.clear();
                parseAds.addAll(ads);
                break;
            }
            case CLICK_MOB: {
                clickMobAds.clear();
                clickMobAds.addAll(ads);
                break;
            }
            case GOOGLE_PLAY:
                googlePlayAds.clear();
                googlePlayAds.addAll(ads);
                break;
            case START_APP_BANNER:
                startAppBannerAds.clear();
                startAppBannerAds.addAll(ads);
                break;
            // START_APP batches are split further by placement, with one pool for each AdPlacement
            // value.
            case START_APP:
                switch (placement) {
                    case ALL_APP_ACTIVITY:
                        allAppAds.clear();
                        allAppAds.addAll(ads);
                        break;
                    case IN_APP_STORE: {
                        inAppStoreAds.clear();
                        inAppStoreAds.addAll(ads);
                        break;
                    }
                    case FOLDER:
                        folderAds.clear();
                        folderAds.addAll(ads);
                        break;
                    case SONAR:
                        sonarAds.clear();
                        sonarAds.addAll(ads);
                        break;
                    case ONLINE_GAME:
                        onlineGameAds.clear();
                        onlineGameAds.addAll(ads);
                        break;
                    case SEARCH_ACTIVITY:
                        searchAds.clear();
                        searchAds.addAll(ads);
                        break;
                    case SHUFFLE:
                        shuffleAds.clear();
                        shuffleAds.addAll(ads);
                        break;
                    case AD_ICON:
                        adIconAds.clear();
                        adIconAds.addAll(ads);
                        break;
                }
                break;
        }
    }

    /**
     * Builds up to count native ads, taking startAppBannerAds first and topping up with GENERAL
     * offers from inAppStoreAds. For example, count 4 with two usable banner offers takes those
     * two and then at most two store offers. Each chosen offer is cast to NativeAdOffer, and an
     * impression is sent for each one before the list is returned.
     */
    public static ArrayList<NativeAdDetails> getNativeAdDetails(Context appContext, int count) {
        ArrayList<AdOffer> ads = new ArrayList<>();

        // Start
        addAds(ads, startAppBannerAds, AdCategory.GENERAL, count);
        if (ads.size() < count) {
            addAds(ads, inAppStoreAds, AdCategory.GENERAL, count - ads.size());
        }

        ArrayList<NativeAdDetails> details = new ArrayList<>();

        // start
        for (AdOffer ad : ads) {
            details.add(((NativeAdOffer)ad).getDetails());
        }

        for (NativeAdDetails detail : details) {
            detail.sendImpression(appContext);
        }

        return details;
    }

    /**
     * Picks one shuffle offer uniformly at random, records an impression for it and opens it; with
     * an empty pool nothing happens.
     */
    public static void showShuffleAd(Context appContext) {
        if (shuffleAds.size() > 0) {
            int index = new Random().nextInt(shuffleAds.size());
            AdOffer ad = shuffleAds.get(index);
            ((NativeAdOffer)ad).getDetails().sendImpression(appContext);
            AdOffer.openAd(appContext, ad, AdPlacement.SHUFFLE);
        }
    }

    /**
     * adIconAds is used whenever it holds any offer, and googlePlayAds only when it is empty.
     * Returns null when the chosen pool is empty, and only a NativeAdOffer pick gets an
     * impression.
     */
    public static AdOffer getRandomAd(Context appContext) {
        ArrayList<AdOffer> ads;
        if (adIconAds.size() > 0) {
            ads = adIconAds;
        } else {
            ads = googlePlayAds;
        }

        AdOffer ad = null;
        if (ads.size() > 0) {
            int index = new Random().nextInt(ads.size());
            ad = ads.get(index);
            if (ad instanceof NativeAdOffer) {
                ((NativeAdOffer) ad).getDetails().sendImpression(appContext);
            }
        }
        return ad;
    }

    /**
     * Each placement has its own quota and pool order: FOLDER 3, SONAR 38, ONLINE_GAME 8,
     * SEARCH_ACTIVITY 3, ALL_APP_ACTIVITY 4, and IN_APP_STORE 18 for GENERAL. SHUFFLE and AD_ICON
     * have no case and yield an empty list. Because addAds rejects packages already in the list,
     * later pools only fill gaps with other apps.
     */
    public static ArrayList<AdOffer> getAdsForPlacement(Context appContext, AdPlacement placement, AdCategory category) {
        ArrayList<AdOffer> ads = new ArrayList<>();

        switch (placement) {
            // The parse call passes 0, which addAds treats as nothing wanted, so folderAds gets
            // the full quota of 3. For a specific category, GENERAL folder offers are tried before
            // Google Play ones. For example, GAMES with one matching folder offer can add two
            // GENERAL folder offers before googlePlayAds is reached.
            case FOLDER: {

                //parse
                addAds(ads, parseAds, category, 0);

                //startapp
                addAds(ads, folderAds, category, 3 - ads.size());

                //google
                if (ads.size() < 3) {
                    if (category != AdCategory.GENERAL) {
                        addAds(ads, folderAds, AdCategory.GENERAL, 3 - ads.size());
                        if (ads.size() < 3) {
                            addAds(ads, googlePlayAds, category, 3 - ads.size());
                        }
                    } else {
                        addAds(ads, googlePlayAds, category, 3 - ads.size());
                    }

                }
                break;
            }
            // Here the startapp pool comes first with the full quota of 38, and parse and Google
            // Play fill what is left. For example, 30 sonar matches leave 8 slots for them.
            case SONAR: {
                //startapp
                addAds(ads, sonarAds, category, 38);

                //parse
                addAds(ads, parseAds, category, 38 - ads.size());

                //google
                if (ads.size() < 38) {
                    addAds(ads, googlePlayAds, category, 38 - ads.size());
                }
                break;
            }
            // Quota 8: onlineGameAds is used first, then googlePlayAds covers any shortfall.
            case ONLINE_GAME: {
                //parse
                addAds(ads, parseAds, category, 0);

                //startapp
                addAds(ads, onlineGameAds, category, 8 - ads.size());
                if (ads.size() < 8) {
                    addAds(ads, googlePlayAds, category, 8 - ads.size());
                }
                break;
            }
            // Quota 3: searchAds is used first, then googlePlayAds covers any shortfall.
            case SEARCH_ACTIVITY: {
                //parse
                addAds(ads, parseAds, category, 0);

                //startapp
                addAds(ads, searchAds, category, 3 - ads.size());
                if (ads.size() < 3) {
                    addAds(ads, googlePlayAds, category, 3 - ads.size());
                }
                break;
            }
            // Quota 4: allAppAds is used first, then googlePlayAds covers any shortfall.
            case ALL_APP_ACTIVITY: {
                //parse
                addAds(ads, parseAds, category, 0);

                //startapp
                addAds(ads, allAppAds, category, 4 - ads.size());
                if (ads.size() < 4) {
                    addAds(ads, googlePlayAds, category, 4 - ads.size());
                }

                break;
            }
            case IN_APP_STORE: {
                //parse
                addAds(ads, parseAds, category, 0);

                // A GENERAL request is capped at 18 offers in total across both pools.
                if (category == AdCategory.GENERAL) {
                    addAds(ads, inAppStoreAds, category, 18 - ads.size());
                    if (ads.size() < 18) {
                        addAds(ads, googlePlayAds, category, 18 - ads.size());
                    }
                } else {
                    // A specific category uses two separate caps of 30, one per pool, so up to 60
                    // offers can come back. For example, 25 store matches plus 30 Google Play
                    // matches give 55.
                    addAds(ads, inAppStoreAds, category, 30);
                    addAds(ads, googlePlayAds, category, 30);
                }
                break;

            }

        }

        // Impressions are recorded here on each call for every NativeAdOffer returned; other
        // AdOffer kinds get none.
        for (AdOffer ad : ads) {
            if (ad instanceof NativeAdOffer) {
                ((NativeAdOffer) ad).getDetails().sendImpression(appContext);
            }
        }

        return ads;
    }

    /**
     * Appends at most needed offers from candidates. An offer qualifies if it is not already in
     * ads, matches the category (GENERAL matches everything), and has a package name not yet used
     * in ads. Surplus matches are dropped at random until needed remain, and the survivors are
     * then appended in shuffled order.
     */
    private static void addAds(ArrayList<AdOffer> ads, ArrayList<AdOffer> candidates, AdCategory category, int needed) {
        // Zero means nothing is wanted. A negative count also adds nothing, because the trimming
        // loop below then removes every option.
        if (needed == 0) {
            return;
        }

        ArrayList<AdOffer> options = new ArrayList<>();
        Random rand = new Random();
        for (AdOffer candidate : candidates) {
            // Package uniqueness is checked only against ads as it stood before this call, not
            // among the options gathered here, so two candidates with the same package can both be
            // appended in one call.
            if (!ads.contains(candidate) && (category.equals(AdCategory.GENERAL) || candidate.getItems().contains(category)) && isUnique(ads, candidate.getPackageName())) {
                options.add(candidate);
            }
        }

        // Random removal leaves a random subset of the matches. For example, 7 options with needed
        // 3 lose 4 randomly chosen entries.
        while (options.size() > needed) {
            options.remove(rand.nextInt(options.size()));
        }

        ads.addAll(shuffled(options));
    }

    /**
     * Returns a random permutation by drawing indices and rejecting repeats until every index from
     * 0 to size-1 has been picked once. An empty input returns an empty list.
     */
    private static ArrayList<AdOffer> shuffled(ArrayList<AdOffer> options) {
        ArrayList<AdOffer> shuffled = new ArrayList<>();
        Random rand = new Random();
        ArrayList<Integer> indices = new ArrayList<>();

        while (indices.size() < options.size()) {
            Integer index = rand.nextInt(options.size());
            if (!indices.contains(index)) {
                indices.add(index);
            }
        }

        for (int i : indices) {
            shuffled.add(options.get(i));
        }

        return shuffled;
    }

    private static boolean isUnique(ArrayList<AdOffer> ads, String packageName) {
        // A null package name never conflicts, so offers without one always pass this check; null
        // entries in ads are skipped.
        if (packageName != null) {
            for (int i = 0; i < ads.size(); i++) {
                if (ads.get(i) != null && packageName.equals(ads.get(i).getPackageName())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only the PARSE, CLICK_MOB and GOOGLE_PLAY pools are consulted. OffersService uses this to
     * decide whether to keep polling while there is no network.
     */
    public static boolean isAdsEmpty() {
        return clickMobAds.isEmpty() && parseAds.isEmpty() && googlePlayAds.isEmpty();
    }

    public enum AdProvider {
        PARSE,
        START_APP,
        START_APP_BANNER,
        CLICK_MOB,
        GOOGLE_PLAY
    }

    public enum AdPlacement {
        FOLDER,
        ALL_APP_ACTIVITY,
        IN_APP_STORE,
        SEARCH_ACTIVITY,
        SONAR,
        ONLINE_GAME,
        SHUFFLE,
        AD_ICON
    }

    public enum AdCategory {
        GENERAL,
        TRENDING,
        HOT,
        ENTERTAINMENT,
        SOCIAL,
        GAMES,
        TOOLS,
        PERSONALIZATION,
        LIFESTYLE,
        MEDIA,
        BUSINESS,
        TRAVEL,
        NEWS,
        PHOTOGRAPHY;
    }
}
