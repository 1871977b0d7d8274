/*
 * Checks work the app does away from the visible screens, under Robolectric. It covers package
 * broadcasts that add, rename and remove apps on the home pages and in saved data, accessibility
 * notification events that put counts on cells, and the accessibility help banner. It also covers
 * screen on/off tracking, and offers loaded by the polling service and the scheduled task, then
 * opened from each placement. resetStatics clears application statics, served ads and scheduled
 * tasks around every test. packageBroadcast delivers a broadcast to its manifest receiver,
 * eventually waits for worker threads, and saved reads what was stored.
 */
package com.talterio;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.StartAppNativeAd;
import com.talterio.data.Visibility;
import com.talterio.helpers.ScreenHelper;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.datamanager.AdManager.AdCategory;
import com.talterio.helpers.datamanager.AdManager.AdPlacement;
import com.talterio.helpers.datamanager.GcmScheduleService;
import com.talterio.helpers.datamanager.OffersService;
import com.talterio.helpers.datamanager.ads.AdOffer;
import com.talterio.receivers.OffersBroadcastReceiver;
import com.talterio.services.AccessibilityEnableScreenService;
import com.talterio.services.NotificationAccessibility;
import com.talterio.ui.activities.AllAppsActivity;
import com.talterio.ui.customviews.EnlargeFolderView;

import com.talterio.helpers.PageDataManager;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.store.StoreServer;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.ui.activities.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Visibility events received while this object is registered, in arrival order; only the
     * screen-state test registers it.
     */
    private final List<Object> visibility = new ArrayList<>();

    /**
     * Runs before and after every test because these values are static and outlive a single test.
     * Each ArrayList field of AdManager is emptied through reflection; it is read with a null
     * receiver, so every such field must be static.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        EnlargeFolderView.isFolderEnlarged = false;
        MyApplication.screenOn = true;
        ScreenHelper.clearBadges(app);
        StartAppNativeAd.clearServedAds();
        GcmNetworkManager.getInstance(app).getScheduledTasks().clear();
        for (Field field : AdManager.class.getDeclaredFields()) {
            if (field.getType() == ArrayList.class) {
                field.setAccessible(true);
                ((ArrayList<?>) field.get(null)).clear();
            }
        }
        // Unregistered here so an object registered by one test gets no events in later tests.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe
    public void onVisibility(Visibility event) {
        visibility.add(event);
    }

    @Test
    public void installsUpdatesAndRemovalsReachTheHomeScreen() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        // Notes' cell is freed first, so Radio takes it, before Unknown's cell.
        shadowOf(home.getPackageManager()).removePackage("com.example.notes");
        // A fully-removed broadcast with replacing false is an uninstall, as opposed to an update.
        packageBroadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.notes", false);
        StoreServer store = new StoreServer();
        try {
            // The app's store requests go to this local server inside the try; stop() in finally
            // ends it even when an assertion fails.
            PreferenceUtils.putResourceValue(R.string.key_store_url, store.url());
            TestApps.install("com.facebook.katana", "Facebook"); // asset m: Social
            TestApps.install("com.example.radio", "Radio");      // store: Music & Audio -> Media
            // ADDED with replacing false is a new install; neither the cell nor the saved row
            // exists right after these broadcasts, so the checks below wait through eventually.
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.facebook.katana", false);
            packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.radio", false);
            // The store answers on a worker thread, and saves run on worker threads.
            assertTrue(eventually(() -> !TestApps.cells(home, "Radio").isEmpty()));
            assertTrue(eventually(() -> saved("com.example.radio") != null));
        } finally {
            store.stop();
        }
        // Both new installs are saved with selected set.
        assertTrue(saved("com.example.radio").selected);
        assertTrue(saved("com.facebook.katana").selected);
        assertEquals("Social", TestApps.groupOf(data(), "com.facebook.katana").getName());
        View cell = TestApps.cell(home, "Radio");
        // A freshly installed app's cell shows the new mark.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.icon_new).getVisibility());
        AppGroup radio = TestApps.groupOf(data(), "com.example.radio");
        // The group is in neither data[0], the dock, nor data[1], the first page's list, so it was
        // placed on a later page.
        assertFalse(data().get(0).contains(radio) || data().get(1).contains(radio));

        TestApps.install("com.example.radio", "Radio FM");
        // replacing true marks an update: the group found for the package has its first item
        // retitled.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.radio", true);
        assertEquals("Radio FM", TestApps.groupOf(data(), "com.example.radio").items.get(0).title);
        assertTrue(eventually(() -> "Radio FM".equals(saved("com.example.radio").title)));
        // The home cells are redrawn, so the renamed label can be found there.
        assertFalse("home shows the new name", TestApps.cells(home, "Radio FM").isEmpty());

        shadowOf(home.getPackageManager()).removePackage("com.example.radio");
        packageBroadcast(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.radio", false);
        // Removal takes the group out of the in-memory data at once; the saved copy is checked
        // with eventually, since saving runs on a worker thread.
        assertNull(TestApps.groupOf(data(), "com.example.radio"));
        assertTrue(TestApps.cells(home, "Radio").isEmpty());
        // The redraw gives Radio's cell to Unknown, which is not new: no new mark.
        assertNotEquals(View.VISIBLE, TestApps.cell(home, "Unknown").findViewById(R.id.icon_new).getVisibility());
        assertTrue(eventually(() -> saved("com.example.radio") == null));

        // A launcher entry whose activity is gone: nothing to place.
        TestApps.install("com.example.broken", "Broken");
        // The launcher query for this package is made to return an activity name that no longer
        // exists, after the Main activity is removed.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.example.broken");
        ResolveInfo gone = new ResolveInfo();
        gone.activityInfo = new ActivityInfo();
        gone.activityInfo.packageName = "com.example.broken";
        gone.activityInfo.name = "com.example.broken.Gone";
        shadowOf(home.getPackageManager()).removeActivity(new ComponentName("com.example.broken", "com.example.broken.Main"));
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(main, gone);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.broken", false);
        // The app reports it with the cant_add_app toast and adds no group.
        assertEquals(home.getString(R.string.cant_add_app), ShadowToast.getTextOfLatestToast());
        assertNull(TestApps.groupOf(data(), "com.example.broken"));
    }

    @Test
    public void notificationsOfBadgeAppsMarkTheirCellsUntilPhoneOpens() throws Exception {
        // The badges preference is set before the home screen is built.
        PreferenceUtils.putResourceValue(R.string.key_badges, true);
        MainActivity home = TestApps.firstRun().get();
        // The service is created directly and fed events by hand: three notification events, two
        // for one package and one for Notes.
        NotificationAccessibility badges = Robolectric.buildService(NotificationAccessibility.class).create().get();
        for (String packageName : new String[]{"com.whatsapp", "com.whatsapp", "com.example.notes"}) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
            event.setPackageName(packageName);
            event.setParcelableData(new Notification());
            badges.onAccessibilityEvent(event);
        }
        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        // Notes got a notification too, yet its cell holds no count view after it.
        assertNull(TestApps.cell(home, "Notes").findViewById(R.id.badge_count_container));
        TestApps.tap(TestApps.cell(home, "Social"));
        TestApps.idle(500);
        TextView count = TestApps.cell(home, "WhatsApp").findViewById(R.id.badge_count_container);
        // Two events for the same package give a count of 2.
        assertEquals("2", count.getText().toString());
        assertNull(TestApps.cell(home, "Skype").findViewById(R.id.badge_count_container));
        // The folder is closed before paging back, and page 0 holds the Phone cell tapped next.
        home.closeOpenFolder();
        home.getViewPager().setCurrentItem(0);
        TestApps.idle(500);

        // Tapping Phone starts a dial intent; after it, the folder's count view is gone when the
        // folder is reopened.
        TestApps.tap(TestApps.cell(home, "Phone"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(home).getNextStartedActivity().getAction());
        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        TestApps.tap(TestApps.cell(home, "Social"));
        TestApps.idle(500);
        assertNull(TestApps.cell(home, "WhatsApp").findViewById(R.id.badge_count_container));

        // The how-to banner, shown over the accessibility settings; a touch removes it.
        ServiceController<AccessibilityEnableScreenService> banner =
                Robolectric.buildService(AccessibilityEnableScreenService.class).create();
        // Creating the service is enough to add the banner view to the window manager; no start
        // command is sent.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        View overlay = ((MyApplication) app).getOverlayView();
        assertTrue(windows.getViews().contains(overlay));
        assertEquals(R.id.banner_help_notification, overlay.getId());
        // A single ACTION_DOWN at (10, 10) removes the overlay, clears the application's reference
        // to it and makes the service stop itself.
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(windows.getViews().contains(overlay));
        assertNull(((MyApplication) app).getOverlayView());
        assertTrue(shadowOf(banner.get()).isStoppedBySelf());
    }

    @Test
    public void theScreenStateIsTrackedFromTheAppsStart() {
        // Registered only here; resetStatics unregisters it after the test.
        EventBus.getDefault().register(this);
        // Read before the broadcasts, so the check holds whatever count earlier runs stored.
        int sessions = PreferenceUtils.getIntResource(R.string.number_of_sessions, 0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestApps.idle(100);
        assertFalse(MyApplication.screenOn);
        // Screen off counts one new session: the stored number rises by exactly 1.
        assertEquals(sessions + 1, PreferenceUtils.getIntResource(R.string.number_of_sessions, 0));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestApps.idle(100);
        assertTrue(MyApplication.screenOn);
        // Exactly two Visibility events are posted, off first then on, matching the two
        // broadcasts.
        assertEquals(2, visibility.size());
        assertFalse(((Visibility) visibility.get(0)).visible);
        assertTrue(((Visibility) visibility.get(1)).visible);
    }

    @Test
    public void offersLoadFromTheStandInAndEachPlacementShowsAndOpensThem() throws Exception {
        // Without network the service polls every 30 s, and stops itself after an hour.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored once the offline case is done.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // startCommand(0, 2) passes no flags and start id 2.
        OffersService polling = Robolectric.buildService(OffersService.class).create().startCommand(0, 2).get();
        // 121 steps of 30 000 ms are 3 630 000 ms, 60.5 minutes, just past the hour after which
        // the service stops.
        TestApps.idle(121 * 30000L);
        assertTrue(shadowOf(polling).isStoppedBySelf());
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // The app's start polls for offers: the stand-in serves none, so none show.
        Robolectric.buildService(OffersService.class, startedService(OffersService.class)).create().startCommand(0, 1);
        // The replayed start intent ran with start id 1; 100 ms of idle lets its poll finish.
        TestApps.idle(100);
        // With nothing served, both the random pick and the folder placement come back empty.
        assertNull(AdManager.getRandomAd(app));
        assertTrue(AdManager.getAdsForPlacement(app, AdPlacement.FOLDER, AdCategory.GENERAL).isEmpty());

        // Icons point at the app's own launcher drawable, so they load without the network.
        String icon = "android.resource://com.talterio/" + R.drawable.ic_launcher;
        // Two categories start with GAME_, and the game placement below is expected to hold
        // exactly those two offers.
        List<NativeAdDetails> served = List.of(
                new NativeAdDetails("Chat Pro", "com.offer.chat", "Social", icon, 4f),
                new NativeAdDetails("Race", "com.offer.race", "GAME_RACING", icon, 4f),
                new NativeAdDetails("Trip", "com.offer.trip", "Travel & Local", icon, 4f),
                new NativeAdDetails("Cards", "com.offer.cards", "GAME_CARD", icon, 4f));
        StartAppNativeAd.serveAds(served);
        GcmScheduleService gcm = Robolectric.buildService(GcmScheduleService.class).create().get();
        // Running the task by hand loads the served ads and leaves an updateOffers task as the
        // last one scheduled.
        gcm.onRunTask(new TaskParams("updateOffers"));
        TestApps.idle(100);
        List<Task> tasks = GcmNetworkManager.getInstance(app).getScheduledTasks();
        assertEquals("updateOffers", tasks.get(tasks.size() - 1).getTag());
        List<String> games = new ArrayList<>();
        for (AdOffer offer : AdManager.getAdsForPlacement(app, AdPlacement.ONLINE_GAME, AdCategory.GENERAL)) {
            games.add(offer.getPackageName());
        }
        // Sorted because the placement's order is not part of what is checked.
        games.sort(null);
        assertEquals(List.of("com.offer.cards", "com.offer.race"), games);

        MainActivity home = TestApps.firstRun().get();
        // clicks() sums the click counts of all served ads, so each tap here is expected to add
        // exactly one.
        TestApps.tap(offerCell(home.getWindow().getDecorView(), served)); // the ad icon cell
        assertEquals(1, clicks(served));
        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        TestApps.tap(TestApps.cell(home, "Shuffle"));
        // The Shuffle tap is given 2.5 s of idle time before its click is counted.
        TestApps.idle(2500);
        assertEquals(2, clicks(served));
        TestApps.tap(TestApps.cell(home, "Social"));
        TestApps.idle(1000);
        // The Social folder holds the offer whose category is Social.
        View folderOffer = offerCell(home.mFolderView, served);
        assertEquals("Chat Pro", ((TextView) folderOffer.findViewById(R.id.item_app_label)).getText().toString());
        TestApps.tap(folderOffer);
        assertEquals(3, clicks(served));

        AllAppsActivity allApps = TestApps.start(AllAppsActivity.class, new Intent(app, AllAppsActivity.class)).get();
        TestApps.tap(offerCell(allApps.getWindow().getDecorView(), served));
        assertEquals(4, clicks(served));
        // Sent by class name to the receiver, as the notification's Offers action would send it;
        // this is the fifth click.
        app.sendBroadcast(new Intent(app, OffersBroadcastReceiver.class)); // the notification's Offers
        TestApps.idle(100);
        assertEquals(5, clicks(served));
        // The stored click counter reads 4 although the served ads record 5, so one of these five
        // paths does not add to it.
        assertEquals(4, PreferenceUtils.getIntResource(R.string.key_ad_click, 0));

    }

    /** The intent the app's start gave to startService for the service. */
    static Intent startedService(Class<?> type) {
        // Started services of other types are taken off the queue and dropped until one matches;
        // if none does, getNextStartedService returns null and the loop throws.
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(type.getName()));
        return started;
    }

    /** A list or grid cell under root whose label is the title of a served offer. */
    private static View offerCell(View root, List<NativeAdDetails> served) {
        // A view counts as a cell only when its parent is a RecyclerView, so only list and grid
        // rows match, not views nested inside them.
        if (root.getParent() instanceof RecyclerView) {
            TextView label = root.findViewById(R.id.item_app_label);
            for (NativeAdDetails ad : served) {
                // contentEquals compares the String title with the label's CharSequence text; a
                // row without a label view is skipped.
                if (label != null && ad.getTitle().contentEquals(label.getText())) {
                    return root;
                }
            }
        }
        // Searches depth-first over child views; the first matching cell in child order is
        // returned, or null when none matches.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View cell = offerCell(((ViewGroup) root).getChildAt(i), served);
            if (cell != null) {
                return cell;
            }
        }
        return null;
    }

    /**
     * Total clicks over every served ad, the count the tests compare after each tap.
     */
    private static int clicks(List<NativeAdDetails> served) {
        int clicks = 0;
        for (NativeAdDetails ad : served) {
            clicks += ad.getClicks();
        }
        return clicks;
    }

    private static void packageBroadcast(String action, String packageName, boolean replacing) {
        Intent intent = new Intent(action, Uri.parse("package:" + packageName));
        // EXTRA_REPLACING tells the receiver whether the change is an update (true) or a plain
        // install or removal (false).
        intent.putExtra(Intent.EXTRA_REPLACING, replacing);
        // Robolectric registers manifest receivers without their data filters: the receiver the
        // manifest names for the broadcast gets it by name, as the system would deliver it.
        List<ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match; none or several fails the test here.
        assertEquals(1, receivers.size());
        intent.setClassName(receivers.get(0).activityInfo.packageName, receivers.get(0).activityInfo.name);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // 500 ms of idle time lets the receiver and the work it posts to the main looper run.
        TestApps.idle(500);
    }

    private static ArrayList<ArrayList<AppGroup>> data() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getData();
    }

    private static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each a 20 ms real sleep for worker threads plus 50 ms of main-looper
        // time, about 4 s of real waiting; the condition is checked once more at the end.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestApps.idle(50);
        }
        return condition.getAsBoolean();
    }

    /** The item of the package as last saved, or null. */
    private static AppItem saved(String packageName) {
        // Loads every saved item and looks this package up among them.
        return TestApps.itemOf(PageDataManager.loadAll(), packageName);
    }
}
