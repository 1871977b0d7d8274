/*
 * Keeps the process-wide state of the launcher in the Application object: the page list, the
 * running main screen, the overlay view and the badge service. onCreate runs before any activity
 * or receiver, so it stores this object in AppContextHolder first. Static helpers such as
 * getSectionNumber and ScreenHelper reach the instance by casting that stored context back to
 * MyApplication. getData loads the pages lazily under the object's lock and registers every item
 * for badges, so the first caller pays for the load.
 */
package com.talterio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.ScreenHelper;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.datamanager.a.StartAppLoader;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.receivers.ScreenStateReceiver;
import com.talterio.services.NotificationAccessibility;
import com.talterio.services.NotificationToggleService;
import com.talterio.ui.activities.MainActivity;

import java.util.ArrayList;

/**
 * Holds the launcher's page list, the running MainActivity and the overlay view. The page list is
 * the one every part of the app reads and changes: page 0 is the dock, pages 1.. are the pager
 * sections 0...
 */
public class MyApplication extends Application {
    /**
     * Set by ScreenStateReceiver.
     */
    public static boolean screenOn = true;
    /**
     * Copied from getPackageName() in onCreate. A static initialiser that reads it before onCreate
     * has run sees null.
     */
    private static String appPackageName;

    /**
     * Outer index is the data page, with 0 the dock; inner index is the cell. It stays null until
     * getData loads it, and getData never replaces a non-null list, so every caller shares and
     * changes this one list.
     */
    private ArrayList<ArrayList<AppGroup>> data;
    /**
     * Null until setMainActivity is called, so ScreenHelper and AllAppsActivity check it for null
     * before running its update runnable.
     */
    private MainActivity mainActivity;
    private View overlayView;
    private NotificationAccessibility notificationService;

    @Override
    public void onCreate() {
        super.onCreate();
        // Done first so that everything below, and any static helper called from it, can fetch the
        // context from AppContextHolder.
        AppContextHolder.getInstance().setContext(this);
        appPackageName = getPackageName();

        // Screen on and off reach only receivers registered at run time.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // No reference to the receiver is kept, so this registration lasts as long as the process
        // and keeps screenOn current.
        registerReceiver(new ScreenStateReceiver(), screenFilter);
        NotificationToggleService.syncWithSettings();
        StartAppLoader.initSdk(this);
        AdManager.startOffersService(this);
    }

    public static String getAppPackageName() {
        return appPackageName;
    }

    /**
     * Loads the saved pages the first time it is asked while nothing holds them, since the first
     * run only saves them (CategoryLoader). Null while nothing is saved; the next call tries again.
     * Every loaded item is registered with ScreenHelper so that badges can find it.
     */
    public synchronized ArrayList<ArrayList<AppGroup>> getData() {
        // Checked while holding the lock, so two threads asking at once cause only one load.
        if (data == null) {
            data = PageDataManager.loadAll();
            if (data != null) {
                for (ArrayList<AppGroup> page : data) {
                    // A null page is skipped here but stays in the list, so the indices of the
                    // pages after it do not shift.
                    if (page != null) {
                        for (AppGroup group : page) {
                            for (AppItem item : group.items) {
                                ScreenHelper.registerItem(item);
                            }
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Pager section of the page: its index in getData() minus one, since data page 0 is the dock.
     * The page is matched by identity. POSITION_NONE when the page is not in the data.
     */
    public static int getSectionNumber(ArrayList<AppGroup> page) {
        // Works only while the stored context is this Application; any other context makes the
        // cast throw.
        MyApplication app = (MyApplication) AppContextHolder.getInstance().getContext();
        ArrayList<ArrayList<AppGroup>> pages = app.getData();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i) == page) {
                    // For example, the dock at index 0 gives -1 and the page at index 3 gives
                    // section 2.
                    return i - 1;
                }
            }
        }
        return PagerAdapter.POSITION_NONE;
    }

    /**
     * Null while no MainActivity is created.
     */
    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Returns this object itself, the same context that AppContextHolder holds after onCreate.
     */
    public Context getAppContext() {
        return this;
    }

    public View getOverlayView() {
        return overlayView;
    }

    public void setOverlayView(View overlayView) {
        this.overlayView = overlayView;
    }

    /**
     * The connected badge service, or null once it is interrupted or destroyed.
     */
    public void setNotificationService(NotificationAccessibility notificationService) {
        this.notificationService = notificationService;
    }
}
