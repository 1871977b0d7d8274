/*
 * Helpers that stand in for the device around the app under Robolectric. install registers
 * launcher apps with the package manager shadow. firstRun installs six of them and drives the
 * first launch from LoadingActivity through to the MainActivity it starts, and start builds and
 * resumes any activity. Time passes only through idle, which advances the paused main looper;
 * firstRun also sleeps in real time so that background threads can progress. cells, cell and find
 * search a live view tree depth first, and groupOf and itemOf search the app's pages of groups and
 * items.
 */
package com.talterio;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talterio.store.StoreServer;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.ui.activities.LoadingActivity;
import com.talterio.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: installed launcher apps, and time passing on the main thread. */
public final class TestApps {
    private TestApps() {
    }

    /**
     * Robolectric's own wallpaper shadow needs SDK 36 classes; this one (robolectric.properties)
     * records the bitmap set.
     */
    @Implements(WallpaperManager.class)
    public static class RecordingWallpaperManager {
        /**
         * Only the last bitmap passed is kept; it stays null until one is set.
         */
        static volatile Bitmap wallpaper;

        @Implementation
        protected void setBitmap(Bitmap bitmap) {
            wallpaper = bitmap;
        }
    }

    /** Installs a package with one MAIN/LAUNCHER activity, <package>.Main. */
    public static void install(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        // nonLocalizedLabel lets the package manager return the label without looking up
        // resources.
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        // A repeat install does not add the activity a second time.
        pm.addActivityIfNotPresent(main);
        // MAIN with LAUNCHER puts the activity in launcher queries; DEFAULT lets it match implicit
        // starts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** The launcher intent of this app, as a home screen would build it. */
    public static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    public static void idle(long millis) {
        // Runs every main-looper task that falls due within the span, in time order; other threads
        // are not advanced by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The first run from the launcher intent, with the store stand-in as the store: the intro, Go,
     * the sorting, then the home screen it starts. Installs apps of known categories first
     * (asset m: Social, Social, Games; store: Tools, Games; unknown: Others).
     */
    public static ActivityController<MainActivity> firstRun() throws Exception {
        install("com.whatsapp", "WhatsApp");
        install("com.skype.raider", "Skype");
        install("com.king.candycrushsaga", "Candy Crush");
        install("com.example.notes", "Notes");
        install("com.example.puzzle", "Puzzle");
        install("com.example.unknown", "Unknown");
        StoreServer store = new StoreServer();
        try {
            // Points the app at the local store server for this run.
            PreferenceUtils.putResourceValue(R.string.key_store_url, store.url());
            LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launcherIntent())
                    .setup().get();
            View go = loading.findViewById(R.id.initBtnGo);
            // Waits up to 100 steps of 100 ms (10 s of looper time) for Go to get its click
            // listener, then clicks whether or not it did.
            for (int i = 0; i < 100 && !go.hasOnClickListeners(); i++) {
                idle(100);
            }
            go.performClick();
            Intent home = null;
            // Up to 400 rounds of 50 ms of looper time plus 20 ms of real sleep; the sleep gives
            // background threads real time, which idling cannot. If no home intent arrives, home
            // stays null and start is called with it.
            for (int i = 0; i < 400 && home == null; i++) {
                idle(50);
                Thread.sleep(20);
                home = shadowOf(loading).getNextStartedActivity();
            }
            // The store is stopped only after this start and its 500 ms idle, so home's first
            // loads can still reach it.
            return start(MainActivity.class, home);
        } finally {
            store.stop();
        }
    }

    /** Starts the activity the intent names, or the one it resolves to in this app. */
    public static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible; the
        // idle then runs the work it posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle(500);
        return controller;
    }

    /** The grid cells (dock and pages the pager holds) whose label reads label. */
    public static List<View> cells(android.app.Activity activity, String label) {
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), label, found);
        return found;
    }

    public static View cell(android.app.Activity activity, String label) {
        List<View> found = cells(activity, label);
        if (found.isEmpty()) {
            throw new AssertionError("no cell " + label);
        }
        // Returns the first match in depth-first tree order.
        return found.get(0);
    }

    private static void collect(View view, String label, List<View> found) {
        // A cell is any view whose direct parent is a RecyclerView and whose item_app_label text
        // equals the label exactly; the search still goes on into its children.
        if (view.getParent() instanceof RecyclerView) {
            TextView text = view.findViewById(R.id.item_app_label);
            // contentEquals compares characters only, so styled text matches its plain string.
            if (text != null && label.contentEquals(text.getText())) {
                found.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), label, found);
            }
        }
    }

    /** Taps a cell and lets its click animation end. */
    public static void tap(View cell) {
        cell.performClick();
        idle(300);
    }

    /** The cell of the pages that holds the package, or null. */
    public static AppGroup groupOf(ArrayList<ArrayList<AppGroup>> pages, String packageName) {
        for (ArrayList<AppGroup> page : pages) {
            for (AppGroup group : page) {
                // The first group that holds the package wins, and later duplicates are never
                // seen.
                if (itemOf(group, packageName) != null) {
                    return group;
                }
            }
        }
        return null;
    }

    /** The package's item on the pages, or null. */
    public static AppItem itemOf(ArrayList<ArrayList<AppGroup>> pages, String packageName) {
        AppGroup group = groupOf(pages, packageName);
        // Searches the items twice: once inside groupOf to find the group, once here to pick the
        // item.
        return group == null ? null : itemOf(group, packageName);
    }

    private static AppItem itemOf(AppGroup group, String packageName) {
        for (AppItem item : group.items) {
            if (packageName.equals(item.packageName)) {
                return item;
            }
        }
        return null;
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so a matching root is returned as is.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // Depth first: a whole subtree is searched before the next sibling.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
