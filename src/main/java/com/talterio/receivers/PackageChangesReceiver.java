/*
 * Keeps the launcher's page data in step with app installs, updates and removals. onReceive reads
 * the package name and replacing flag, then dispatches. An added package is resolved to its launch
 * activity and either refreshed in place when it replaces an older install or appended as a new
 * selected item; the pages are then saved asynchronously. A fully removed package has its removal
 * time stored and is taken out of the pages unless MainActivity has a removal pending. Redraws go
 * through redrawHome, which runs the activity's update runnable on the UI thread.
 */
package com.talterio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.ui.activities.MainActivity;

import java.util.ArrayList;

public class PackageChangesReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = extractPackageName(intent);
        // True when the add is an update of an already installed package; defaults to false.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING ,  false);
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
            handlePackageAdded(context, replacing, packageName);
        } else if (action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
            handlePackageRemoved(packageName);
        }
    }

    private String extractPackageName(Intent intent) {
        // For package: URIs the scheme-specific part is the bare package name; the full URI string
        // is used only if it is null.
        String packageName = intent.getData().getSchemeSpecificPart();
        if (packageName == null) {
            packageName = intent.getData().toString();
        }
        return packageName;

    }


    private void handlePackageAdded(Context context, boolean replacing, String packageName) {
        if (packageName != null && packageName.contains("com.facebook")) {
            Answers.getInstance().logCustom(new CustomEvent("facebook added: " + replacing));
        }

        final PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        //apps without a launch intent are not added
        if (intent != null) {
            // A launch intent that resolves to no activity gets a toast for a fresh install and is
            // silent for a replacement.
            ResolveInfo app = packageManager.resolveActivity(intent, 0);
            if (app == null) {
                Logger.debug("onPackageAdded, app is null: " + packageName);
                MainActivity activity = ((MyApplication) context.getApplicationContext()).getMainActivity();
                if (!replacing && activity != null) {
                    DeviceHelper.showToastResource(activity, R.string.cant_add_app);
                }
            } else {
                final ArrayList<ArrayList<AppGroup>> pages = ((MyApplication) context.getApplicationContext()).getData();
                // Only the replace path calls redrawHome here.
                if (replacing) {
                    updateAppData(pages, app, packageManager);
                    redrawHome();
                } else {
                    addNewApp(pages, app, packageManager);
                }
                // Saved after either path so the add or the update persists.
                PageDataManager.saveAsync(pages);
            }

        }
    }

    private void handlePackageRemoved(String packageName) {
        // No Context is passed in, so the application comes from AppContextHolder.
        final ArrayList<ArrayList<AppGroup>> pages = ((MyApplication)AppContextHolder.getInstance().getContext()).getData();
        Logger.debug("ACTION_PACKAGE_REMOVED: " + packageName);

        if (packageName != null && packageName.contains("com.facebook")) {
            Answers.getInstance().logCustom(new CustomEvent("facebook removed"));
        }
        //remember when the package was removed
        PreferenceUtils.putValue("2131165673" + packageName, System.currentTimeMillis());
        // While sPendingRemoval is set, the pages are neither changed nor redrawn here.
        if (!MainActivity.sPendingRemoval) {
            PageDataManager.removePackage(packageName, pages);
            redrawHome();
        }
    }

    /**
     * removePackage and updateAppData only change and save the pages, so the home screen is
     * redrawn here.
     */
    private void redrawHome() {
        MainActivity activity = ((MyApplication) AppContextHolder.getInstance().getContext()).getMainActivity();
        // With no live MainActivity there is no redraw; the saved pages still hold the change.
        if (activity != null) {
            activity.runOnUiThread(activity.mUpdateUiRunnable);
        }
    }

    private void addNewApp(ArrayList<ArrayList<AppGroup>> pages, ResolveInfo app, PackageManager packageManager) {
        AppItem appItem = PageDataManager.createAppItem(app, packageManager);
        // New installs are marked selected; the fallback in updateAppData creates its item without
        // setting this.
        appItem.selected = true;
        PageDataManager.addAppToPage(pages, new AppGroup(appItem));

    }

    private void updateAppData(ArrayList<ArrayList<AppGroup>> pages, ResolveInfo app, PackageManager packageManager) {
        Logger.debug("updateAppData " + app.activityInfo.packageName);
        // An item already on a page gets its label refreshed and its key set to the activity class
        // name. Otherwise it is added the same way as a new install.
        AppItem appItem = PageDataManager.findAppItem(pages, app);
        if (appItem != null) {
            ActivityInfo activityInfo = app.activityInfo;
            appItem.title = app.loadLabel(packageManager).toString();
            appItem.key = activityInfo.name;
        } else {
            Logger.debug("appData is null");
            Logger.debug("addNewApp: " + app.activityInfo.packageName);
            AppItem newAppItem = PageDataManager.createAppItem(app, packageManager);
            PageDataManager.addAppToPage(pages, new AppGroup(newAppItem));
        }
    }
}
