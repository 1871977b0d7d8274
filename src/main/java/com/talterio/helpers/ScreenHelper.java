/*
 * Keeps two static maps guarded by the class lock: every known item grouped by package, filled by
 * registerItem from MyApplication.getData, and a count of notifications per package. updateBadge
 * raises a package's count and sets the visible flag on its items; clearBadges resets both. Each
 * then asks the running MainActivity to run its update runnable on the UI thread so the grid
 * redraws. Items must be registered before a notification arrives for their badge to show.
 */
package com.talterio.helpers;

import android.app.Notification;
import android.content.Context;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppItem;
import com.talterio.ui.activities.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Notification badges of the home cells, and the page width. The badge of an item is its visible
 * flag, which the grid adapters read when badges are on (key_badges).
 */
public class ScreenHelper {
    /**
     * Every created or loaded item, by package, so that a notification finds the cells of its app.
     */
    private static HashMap<String, ArrayList<AppItem>> itemsByPackage = new HashMap<>();
    /**
     * Notifications heard per package since the badges were last cleared.
     */
    private static HashMap<String, Integer> badgeCounts = new HashMap<>();

    public static synchronized void registerItem(AppItem item) {
        ArrayList<AppItem> items = itemsByPackage.get(item.packageName);
        if (items == null) {
            items = new ArrayList<>();
            itemsByPackage.put(item.packageName, items);
        }
        // A second registration of an equal item is ignored, so loading the pages again does not
        // list an item twice.
        if (!items.contains(item)) {
            items.add(item);
        }
    }

    /**
     * Counts the notification, marks the items of the package with a badge and redraws the home
     * screen. Does nothing while badges are off.
     */
    public static synchronized void updateBadge(Context context, String packageName, Notification notification) {
        if (!PreferenceUtils.getBooleanResource(R.string.key_badges, false)) {
            return;
        }
        ArrayList<AppItem> items = itemsByPackage.get(packageName);
        if (items != null) {
            // Only packages with registered items are counted; a notification for any other
            // package changes nothing.
            badgeCounts.put(packageName, getBadgeCount(packageName) + 1);
            for (AppItem item : items) {
                item.visible = true;
            }
            refreshHomeScreen();
        }
    }

    /**
     * Takes the badge off every item and redraws the home screen.
     */
    public static synchronized void clearBadges(Context context) {
        // Counts are cleared as well, so getBadgeText gives empty text until the next
        // notification.
        badgeCounts.clear();
        for (ArrayList<AppItem> items : itemsByPackage.values()) {
            for (AppItem item : items) {
                item.visible = false;
            }
        }
        refreshHomeScreen();
    }

    private static synchronized int getBadgeCount(String packageName) {
        Integer count = badgeCounts.get(packageName);
        return count == null ? 0 : count;
    }

    /**
     * The text of a cell's badge: the count, or nothing for a badge without one (the market
     * badge).
     */
    public static String getBadgeText(String packageName) {
        int count = getBadgeCount(packageName);
        // A count of 0 gives empty text; three notifications for the package give 3.
        return count > 0 ? String.valueOf(count) : "";
    }

    public static int getPageWidth() {
        return ScreenParams.getScreenWidthPx();
    }

    private static void refreshHomeScreen() {
        MyApplication app = (MyApplication) AppContextHolder.getInstance().getContext();
        MainActivity mainActivity = app.getMainActivity();
        if (mainActivity != null) {
            // runOnUiThread runs the runnable at once when already on the UI thread and posts it
            // otherwise.
            mainActivity.runOnUiThread(mainActivity.mUpdateUiRunnable);
        }
    }
}
