/*
 * Keeps the launcher's pages, each a list of AppGroup cells that hold AppItems, saved in
 * preferences, checked against the installed launcher activities, and able to open the built-in
 * entries. saveAll writes each page as JSON under its own key and loadAll rebuilds the pages from
 * those keys. checkDataValidation runs five repair steps in a fixed order over the shared list.
 * New apps go through addAppToPage, which looks up or fetches a category, puts the app into a
 * matching named group or the first free cell, then saves and asks MainActivity to redraw on its
 * UI thread. Several entry points run on new threads and change the caller's lists in place, while
 * static fields hold the icon bindings and one pending save callback.
 */
package com.talterio.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.util.SparseArray;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.data.AppEntry;
import com.talterio.exceptions.BeLauncherDataIsNull;
import com.talterio.helpers.clock.AlarmClockPackages;
import com.talterio.helpers.category.CategoryDatabase;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.category.StoreCategoryFetcher;
import com.talterio.ui.activities.AllAppsActivity;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.hideapps.HideAppsIntroActivity;
import com.talterio.ui.activities.hideapps.PassCodeActivity;
import com.talterio.ui.activities.settings.SettingsActivity;
import com.talterio.ui.adapters.AppGridAdapter;
import com.talterio.ui.adapters.AppGridAdapter2;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

public class PageDataManager {
    /**
     * Maps a bundled drawable id to the package that first claimed it through rememberIcon. It is
     * static and only grows, so one process gives each bundled icon to at most one package.
     */
    private static SparseArray<String> iconPackageMap = new SparseArray<>();
    /**
     * Set to true on every call to showSmartSortingActivity, even when the preference is off or
     * the package is in the special list and no event is posted.
     */
    public static boolean smartSortingShown;
    /**
     * Holds one callback. saveAll runs it and clears it after any save finishes, with or without a
     * callback of its own, so a plain save that ends first consumes a callback registered by a
     * later call. A second registration before that point replaces the first.
     */
    private static OnDoneListener onSaveDone;
    /**
     * Written by uninstallPackage only after the uninstall screen has started.
     */
    public static String pendingUninstallPackage;

    /**
     * The live list is handed to the thread. Pages are copied only inside saveAll, one at a time,
     * so the caller may go on changing them while the save runs.
     */
    public static void saveAsync(final ArrayList<ArrayList<AppGroup>> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveAll(data);
            }
        }).start();
    }

    /**
     * The callback is stored before the thread starts, so the saveAll that runs on that thread
     * sees it when it finishes.
     */
    public static void saveAsync(final ArrayList<ArrayList<AppGroup>> data, OnDoneListener callback) {
        onSaveDone = callback;

        new Thread(new Runnable() {
            @Override
            public void run() {
                saveAll(data);
            }
        }).start();
    }

    /**
     * Writes page i under the key "json" + i and then the page count under "jsonSize". For
     * example, three pages give json0, json1 and json2 with jsonSize 3. Keys left from an earlier,
     * longer save stay in storage, but loadAll reads only as many as jsonSize says. A null list
     * writes nothing but still runs the pending callback.
     */
    public static void saveAll(final ArrayList<ArrayList<AppGroup>> data) {
        Logger.debug("Start saving");
        if (data != null) {
            try {
                Integer i = 0;
                for (ArrayList<AppGroup> page : data) {
                    // Gson serializes this snapshot, not the live page, so another thread's later
                    // changes don't reach the JSON. A change made during the copy itself ends up
                    // in the catch below.
                    ArrayList<AppGroup> pageCopy = new ArrayList<>(page);
                    String json = new GsonBuilder().create().toJson(pageCopy);
                    PreferenceUtils.putValue("json" + i.toString(), json);
                    i++;
                }
                // The count is written last. If the loop stops on an exception, jsonSize keeps its
                // earlier value while some page keys may already hold new JSON.
                PreferenceUtils.putValue("jsonSize", i);
            } catch (ConcurrentModificationException | OutOfMemoryError e) {
                Logger.warn(e.toString());
            }
        }

        Logger.debug("End saving");

        // The callback runs on whatever thread called saveAll, which for saveAsync is the
        // background thread. It is not the UI thread.
        if (onSaveDone != null) {
            try {
                onSaveDone.onDone();
            } catch (NullPointerException e) {
                ErrorReporter.report(e);
            } finally {
                // Cleared even when the callback throws, so a callback runs at most once.
                onSaveDone = null;
            }

        }
    }

    /**
     * Returns null when no count is stored, when the count is 0, or when one of the two caught
     * exceptions occurs. Otherwise it returns jsonSize pages in key order. A missing page key
     * gives a null string, and Gson returns null for that, so that page's slot in the list is
     * null.
     */
    public static ArrayList<ArrayList<AppGroup>> loadAll() {
        ArrayList<ArrayList<AppGroup>> data = new ArrayList<>();

        try {
            int size = PreferenceUtils.getInt("jsonSize", 0);
            if (size == 0) {
                Logger.debug("SIZE: 0");
                return null;
            }

            // Integer rather than int so the key can be built with toString, matching the keys
            // that saveAll writes.
            for (Integer i = 0; i < size; i++) {
                String json = PreferenceUtils.getString("json" + i.toString(), null);
                ArrayList<AppGroup> page =
                        new Gson().fromJson(json, new TypeToken<ArrayList<AppGroup>>() {
                        }.getType());

                data.add(page);
            }
        } catch (ConcurrentModificationException | IllegalStateException e) {
            ErrorReporter.report(e);
            Logger.debug("EXCEPTION");
            return null;
        }

        Logger.debug("List returned");

        return data;
    }

    /**
     * The label comes from the PackageManager. The item is selectable when the package has a
     * bundled icon. It counts as system when the app has FLAG_SYSTEM, when it is this launcher's
     * own package, or when applicationInfo is missing. The new item is registered with
     * ScreenHelper before it is returned.
     */
    public static AppItem createAppItem(ResolveInfo info, PackageManager pm) {
        ActivityInfo activityInfo = info.activityInfo;
        String label = info.loadLabel(pm).toString();
        String packageName = activityInfo.packageName;
        String iconUri = iconUriFor(activityInfo);
        // iconResForPackage also binds the icon to this package in iconPackageMap. The same
        // package was already asked inside iconUriFor, so both calls give the same answer.
        boolean selectable = iconResForPackage(packageName) != -1;
        String className = activityInfo.name;
        boolean system = false;
        if (activityInfo.applicationInfo != null) {
            // Masks out the FLAG_SYSTEM bit. Only an exact match of that bit counts, and other
            // flags are ignored.
            if ((activityInfo.applicationInfo.flags &
                    ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                    || packageName.equals(MyApplication.getAppPackageName())) {
                system = true;
            }
        } else {
            system = true;
        }

        AppItem item =
                new AppItem(packageName, className, label, system, iconUri, selectable);
        ScreenHelper.registerItem(item);
        return item;
    }

    /**
     * Builds an android.resource URI. When the package has a bundled icon and the icon pack is
     * enabled, the URI points into this launcher's own package with that drawable id. Otherwise it
     * points into the app's package with the activity's icon id, or with the application's icon id
     * when the activity's is 0.
     */
    private static String iconUriFor(ActivityInfo info) {
        String iconUri;
        int resId = iconResForPackage(info.packageName);
        if (resId != -1 && ThemeUtils.isIconPackEnabled()) {
            iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + MyApplication.getAppPackageName() + "/" + resId;
        } else {
            int icon = info.icon;
            // When the activity icon is 0 and applicationInfo is null, the else branch runs and
            // the URI ends in "/0".
            if (icon == 0 && info.applicationInfo != null) {

                iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + info.packageName + "/" + info.applicationInfo.icon;

            } else {
                iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        + info.packageName + "/" + icon;
            }
        }

        return iconUri;
    }

    /**
     * The source view's section tag chooses the source. A value of -1 means an AppGridAdapter2
     * cell, and the item at the cell's position tag is removed. Any other value takes the first
     * item of the view holder's section. The item is appended to the target view holder's section.
     * When nothing could be removed, a toast is shown.
     */
    public static void moveAppBetweenViews(View fromView, View toView) {
        AppItem source = null;

        // Unboxing the tag fails with a NullPointerException if the view has no section tag, so
        // every dragged view must carry one.
        if ((Integer) fromView.getTag(R.string.tagSectionNum) == -1) {
            if (fromView.getTag(R.string.tagAdapter) instanceof AppGridAdapter2) {
                AppGridAdapter2 adapter = (AppGridAdapter2) fromView.getTag(R.string.tagAdapter);
                int sourceCellNum = (int) fromView.getTag(R.string.tagPositionNum);
                source = adapter.items.remove(sourceCellNum);
            }
        } else {
            AppGridAdapter.CellViewHolder fromViewHolder =
                    (AppGridAdapter.CellViewHolder) fromView.getTag(R.string.tagViewHolder);
            AppGroup section = fromViewHolder.section;
            if (section.items.size() > 0) {
                source = section.items.remove(0);
            }
        }

        if (source == null) {
            DeviceHelper.showToast(fromView.getContext(),
                    "Cannot complete this action, please try again");
        } else {
            AppGridAdapter.CellViewHolder toViewHolder =
                    (AppGridAdapter.CellViewHolder) toView.getTag(R.string.tagViewHolder);
            AppGroup destination = toViewHolder.section;
            if (destination != null) {
                // This check runs before the add, so a size of 1 means the cell is about to become
                // a two-item group. It is named after the shared type when both items have the
                // same non-null type, and "Name me" otherwise.
                if (destination.items.size() == 1) {
                    if (source.type != null &&
                            source.type.equals(destination.items.get(0).type)) {
                        destination.setName(source.type);
                    } else {
                        destination.setName("Name me");
                    }
                }

                destination.items.add(source);
            }
        }
    }

    /**
     * Saves first and refreshes only from the save callback, so the screen redraws from data that
     * has already been written. A non-null point asks MainActivity to redraw one cell, with x
     * logged as the section and y as the position. A null point asks for a full UI update. When no
     * MainActivity exists, the data is saved and nothing is redrawn.
     */
    public static void saveAndRefreshAt(final Point point, final ArrayList<ArrayList<AppGroup>> data) {
        Logger.debug("saveAndRefresh");
        saveAsync(data, new OnDoneListener() {
            @Override
            public void onDone() {
                // The application context must be a MyApplication, or this cast throws on the
                // saving thread.
                MyApplication app = (MyApplication) AppContextHolder.getInstance().getContext();
                final MainActivity mainActivity = app.getMainActivity();
                if (mainActivity != null) {
                    if (point != null) {
                        Logger.debug("notifyAdapterAboutChangeAtPoint: positionInPage: section: " +
                                point.x + "  position: " + point.y);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mainActivity.notifyAdapterAboutChangeAtPoint(point);
                            }
                        });

                    } else {
                        Logger.debug("mainActivity.updateUI");
                        mainActivity.runOnUiThread(mainActivity.mUpdateUiRunnable);
                    }
                }
            }
        });
    }

    /**
     * pendingUninstallPackage and sPendingRemoval are set only after the uninstall screen has
     * started. EXTRA_RETURN_RESULT makes the outcome come back under
     * MainActivity.REQUEST_UNINSTALL. When no activity handles the intent, the pending state is
     * left as it was.
     */
    public static void uninstallPackage(Activity activityContext, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            // The package name goes into a package: URI, for example "package:com.example.app",
            // which is the data form ACTION_UNINSTALL_PACKAGE expects.
            intent.setData(Uri.parse("package:" + packageName));
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            activityContext.startActivityForResult(intent, MainActivity.REQUEST_UNINSTALL);
            pendingUninstallPackage = packageName;
            MainActivity.sPendingRemoval = true;
        } catch (ActivityNotFoundException e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Removes the first item with the given package and saves the data.
     * Returns true when the page holding it was removed as well.
     */
    public static boolean removePackage(String packageName, ArrayList<ArrayList<AppGroup>> data) {
        boolean isPageRemoved = false;
        Logger.debug("Try to removePackage");
        if (data != null) {
            try {
                // Walks the pages, then the groups, then the items, and stops at the first item
                // with a matching package, so later copies of the same package stay.
                for (ArrayList<AppGroup> page : data) {
                    if (page != null) {
                        for (AppGroup group : page) {
                            for (AppItem item : group.items) {
                                if (item.packageName.equals(packageName)) {
                                    Logger.debug("Package was removed (" + item.packageName + ")");
                                    // The method returns right after this removal and the page
                                    // removal, so the for-each iterators are never advanced after
                                    // the lists change.
                                    group.items.remove(item);
                                    // A page qualifies when every item left on it is locked, and a
                                    // page of only empty cells also qualifies. Any page index can
                                    // be removed here, including the first.
                                    if (group.items.size() == 0 && isPageOfConstantApps(page)) {
                                        isPageRemoved = true;
                                        data.remove(page);
                                    }
                                    saveAsync(data);
                                    return isPageRemoved;
                                }
                            }
                        }
                    }
                }
                Logger.debug("Package not found (" + packageName + ")");
                isPageRemoved = false;
            } catch (NullPointerException e) {
                ErrorReporter.report(e);
            }
        }
        return isPageRemoved;
    }

    /**
     * Collects the icon URIs of the target group's items and posts them with the moved item's
     * title, icon and package as a sticky AppEntry. A sticky event also reaches subscribers that
     * register after it is posted. Nothing is posted when the smart preference is off (it defaults
     * to on) or when the package is in ThemeUtils' special list.
     */
    private static void showSmartSortingActivity(AppGroup dataGroup,
                                                 AppItem source) {
        Logger.debug("showSmartSortingActivity");
        smartSortingShown = true;
        if (PreferenceUtils.getBooleanResource(R.string.key_smart, true)) {
            int itemCount = dataGroup.items.size();
            String[] icons = new String[itemCount];
            for (int i = 0; i < itemCount; i++) {
                icons[i] = dataGroup.items.get(i).iconUri;
            }

            // packages in this list never trigger smart sorting
            boolean isSpecial = false;
            for (String str : ThemeUtils.getSpecialCategories()) {
                if (str.equals(source.packageName)) {
                    isSpecial = true;
                    break;
                }
            }
            if (isSpecial) {
                return;
            }

            EventBus.getDefault().postSticky(new AppEntry(source.title, source.iconUri,
                    dataGroup.getName(), icons, source.packageName));
        }
    }

    /**
     * Runs removeEmptyPages on a new thread against the application's shared data. It posts the
     * full UI update only when a page was removed, because only then does the pager's page count
     * change.
     */
    public static void updatePagerAfterDrag(final MainActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyApplication app = (MyApplication) activity.getApplication();
                ArrayList<ArrayList<AppGroup>> data = app.getData();
                if (PageDataManager.removeEmptyPages(data)) {
                    activity.runOnUiThread(activity.mUpdateUiRunnable);
                    Logger.debug("endDragValidation - need to update UI number of pages in pager");
                }
            }
        }).start();
    }

    /**
     * The item takes cell 0 and capacity minus 1 empty groups follow. For example, capacity 20
     * gives one filled cell and 19 empty ones. A full refresh follows, since the pager gains a
     * page.
     */
    private static void addNewPage(AppGroup item, int capacity, ArrayList<ArrayList<AppGroup>> data) {
        ArrayList<AppGroup> page = new ArrayList<>();
        page.add(item);
        for (int i = 1; i < capacity; i++) {
            page.add(new AppGroup());
        }
        data.add(page);

        Logger.debug("Launch saveAndRefresh 003");
        saveAndRefreshAt(null, data);
    }

    /**
     * Looks from page 1 onward for a group named after the category, skipping page 0. The first
     * pass accepts only groups with more than one item. After the last page it starts again at
     * page 1 and accepts any group with an item. On a match, the first item of dataGroup is
     * appended, the data is saved and the cell is refreshed, and the method returns true.
     * Otherwise dataGroup takes the category name and false is returned.
     */
    private static boolean placeInCategoryPage(ArrayList<ArrayList<AppGroup>> data, AppGroup dataGroup, String category) {
        // A null list falls back to the application's data. When that is also null, nothing is
        // searched and false is returned without naming the group.
        if (data == null) {
            MyApplication appContext =
                    (MyApplication) AppContextHolder.getInstance().getContext();
            data = appContext.getData();
        }
        if (data != null) {
            // first pass needs a group with more than one item, second pass accepts any non-empty group
            int minItems = 1;
            for (int i = 1; i < data.size(); i++) {
                ArrayList<AppGroup> page = data.get(i);
                for (int k = 0; k < page.size(); k++) {
                    AppGroup section = page.get(k);
                    if (section.items != null && section.items.size() > minItems &&
                            section.getName() != null && section.getName().equals(category)) {
                        Logger.debug("Launch saveAndRefresh 001");

                        // The key is a fixed prefix plus the package, and -1 means nothing is
                        // stored. When the stored time is less than 1200000 ms (20 minutes) before
                        // now, smart sorting is skipped for this package.
                        Long timeStamp = PreferenceUtils.getLong(
                                "2131165673" + dataGroup.items.get(0).packageName, -1L);
                        if (timeStamp != -1 && (System.currentTimeMillis() -
                                timeStamp) < 1200000) {
                            Logger.debug("not showing smart sorting activity for: " +
                                    dataGroup.items.get(0).packageName);
                        } else {
                            // Smart sorting is offered only for an item whose selected flag is
                            // set.
                            if (dataGroup.items.get(0).selected) {
                                showSmartSortingActivity(section, dataGroup.items.get(0));
                            }
                        }

                        // Only the first item of dataGroup joins the matched group. Any other
                        // items in dataGroup are not placed.
                        section.items.add(dataGroup.items.get(0));

                        // The point's x is the page index minus one, the same shift
                        // addCellDataToArray uses when it reports a cell.
                        saveAndRefreshAt(new Point(i - 1, k), data);

                        return true;
                    }
                }
                // Setting i to 0 lets the loop's i++ start the second pass at page 1. Because
                // minItems is now 0, this reset happens once, and a list with fewer than two pages
                // skips both passes.
                if (i == data.size() - 1 && minItems == 1) {
                    minItems = 0;
                    i = 0;
                }
            }

            // The group is named before addCellDataToArray puts it into a free cell. A later app
            // with the same category then matches it in the second pass, since it holds one item.
            dataGroup.setName(category);
        }
        return false;
    }

    /**
     * Skips this launcher's own package. The first page starts with the shuffle item. Each page is
     * appended once it holds dataSize cells, and the last one is padded with empty cells to
     * dataSize. With no app to place, the first page holds only the shuffle item.
     */
    public static void fillPagesWithApps(Context context, List<ResolveInfo> appList,
                                         ArrayList<ArrayList<AppGroup>> data, int dataSize) {
        PackageManager pManager = context.getPackageManager();
        ArrayList<AppGroup> currentPage = createShufflePage(context);

        // Starts at 1 because the shuffle cell already takes the first slot of the first page.
        int count = currentPage.size();
        for (ResolveInfo infoItem : appList) {
            if (!infoItem.activityInfo.packageName.equals(MyApplication.getAppPackageName())) {
                // A full page is added only when one more app arrives. For example, with dataSize
                // 4 and five apps, the first page holds shuffle and three apps, and the second
                // holds two apps and two empty cells. The final block appends the last page.
                if (count == dataSize) {
                    count = 0;
                    data.add(currentPage);
                    currentPage = new ArrayList<>();
                }
                AppItem item = createAppItem(infoItem, pManager);
                currentPage.add(new AppGroup(item));
                count++;
            }
        }

        if (count > 0) {
            for (; count < dataSize; count++) {
                currentPage.add(new AppGroup());
            }
            data.add(currentPage);
        }
    }

    /**
     * Appends dataSize empty groups as one page. An exception from the add is reported and not
     * rethrown.
     */
    public static void addEmptyPage(ArrayList<ArrayList<AppGroup>> data, int dataSize) {
        ArrayList<AppGroup> groupList = new ArrayList<>();
        for (int i = 0; i < dataSize; i++) {
            groupList.add(new AppGroup());
        }
        try {
            data.add(groupList);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Does nothing when any item in the data already has the package of dataGroup's first item.
     * The category comes from CategoryDatabase. When it is missing or empty, StoreCategoryFetcher
     * runs on a new thread and placement happens later from its callback, so this method can
     * return before the app is placed. In every case the placement itself saves and refreshes.
     */
    public static void addAppToPage(final ArrayList<ArrayList<AppGroup>> data, final AppGroup dataGroup) {
        if (!containsPackage(data, dataGroup)) {
            String packageName = dataGroup.items.get(0).packageName;
            // A new CategoryDatabase is opened on each call through the application context.
            CategoryDatabase db =
                    new CategoryDatabase(AppContextHolder.getInstance().getContext());
            String category = db.getCategory(packageName);
            if (category == null || category.isEmpty()) {
                StoreCategoryFetcher.CategoryCallback callback = new StoreCategoryFetcher.CategoryCallback() {

                    @Override
                    public void onCategory(String packageName, String category) {
                        addCellDataToArray(data, dataGroup, category);
                    }
                };
                new Thread(new StoreCategoryFetcher(packageName, callback)).start();
            } else {
                addCellDataToArray(data, dataGroup, category);
            }
        }
    }

    /**
     * A null category skips the category search. Otherwise placeInCategoryPage runs first, and on
     * success it has already saved. When neither places the app, the whole dataGroup goes into the
     * first empty cell of page 2 or later. For example, with page 2 full and cell 5 of page 3
     * empty, it lands there and the point is (2, 5). With no free cell, a new page is added.
     */
    private static void addCellDataToArray(ArrayList<ArrayList<AppGroup>> data,
                                           AppGroup dataGroup, String category) {
        int dataSize = ScreenParams.getCellCount();
        Logger.debug("addCellDataToArray,  Category: " + category);
        if (data != null && (category == null || !placeInCategoryPage(data, dataGroup, category))) {
            Point point = new Point();
            // Starts at 2, so pages 0 and 1 never receive a new cell here.
            for (int i = 2; i < data.size(); i++) {
                ArrayList<AppGroup> page = data.get(i);
                int cellNum = findFreeCellIndex(page);
                if (cellNum != -1) {
                    point.x = i - 1;
                    point.y = cellNum;

                    // Replaces the empty group object in that cell with dataGroup itself, so the
                    // group keeps any name placeInCategoryPage gave it.
                    page.set(cellNum, dataGroup);

                    Logger.debug("Launch saveAndRefresh 002");
                    saveAndRefreshAt(point, data);
                    return;
                }
            }

            addNewPage(dataGroup, dataSize, data);
        }
    }

    /**
     * The steps use |=, not ||, so every step runs even after one has reported a change. Each step
     * sees the changes of the steps before it. fixPageSizes pads pages first, which gives the
     * placement in later steps empty cells to fill. A cell emptied by removeMissingApps stays in
     * place, because removeEmptyPages has already run.
     */
    public static boolean checkDataValidation(ArrayList<ArrayList<AppGroup>> data) {
        Logger.debug("checkDataValidation 1");
        boolean isChanged = false;
        final int cellCount = ScreenParams.getCellCount();

        try {
            if (data == null) {
                // Thrown only to reach the catch below, so null data is reported and false is
                // returned.
                throw new BeLauncherDataIsNull("Data validation is impossible when data is null");
            }

            // Null only when the PackageManager query threw. In that case no repair step runs and
            // false is returned.
            List<ResolveInfo> dataInDevice = queryLauncherActivities();
            if (dataInDevice == null) {
                Logger.debug("checkDataValidation - dataInDevice == null");
            } else {
                isChanged |= fixPageSizes(data, cellCount);
                isChanged |= removeEmptyPages(data);
                isChanged |= removeMissingApps(data, dataInDevice);
                isChanged |= addNewlyInstalledApps(data, dataInDevice);
                isChanged |= validateConstantApps(data);

                if (isChanged) {
                    Logger.debug("checkDataValidation DATA CHANGED");
                } else {
                    Logger.debug("checkDataValidation DATA NOT CHANGED");
                }
            }
        } catch (ConcurrentModificationException e) {
            ErrorReporter.report(e);
            Logger.debug("checkDataValidation ConcurrentModificationException");
        } catch (BeLauncherDataIsNull e) {
            ErrorReporter.report(e);
            Logger.debug("data is null");
        }

        return isChanged;
    }


    /**
     * Brings every page except the first to exactly cellCount cells. For example, with cellCount
     * 20, a page of 18 gains two empty groups. A page of 22 loses its last two cells, and any of
     * those that still holds items goes back through addAppToPage. That may place the items
     * asynchronously and may add a new page. A null page is logged to analytics and skipped.
     */
    public static boolean fixPageSizes(ArrayList<ArrayList<AppGroup>> data, final int cellCount) {
        boolean isChanged = false;
        if (data != null) {
            try {
                // By index: addAppToPage may append a page to data while this runs.
                for (int p = 0; p < data.size(); p++) {
                    ArrayList<AppGroup> page = data.get(p);
                    // Pages are compared with equals, so the page at index 0 is left at whatever
                    // size it has.
                    if (page != null && data.indexOf(page) != 0) {
                        int arraySize = page.size();
                        if (arraySize != cellCount) {
                            isChanged = true;

                            Logger.debug("wrong size: " + Integer.toString(arraySize));

                            if (arraySize < cellCount) {
                                Answers.getInstance().logCustom(new CustomEvent("arraySize < itemsPerPage"));
                                while (page.size() < cellCount) {
                                    page.add(new AppGroup());
                                }
                            } else {
                                Answers.getInstance().logCustom(new CustomEvent("arraySize < itemsPerPage"));
                                while (page.size() > cellCount) {
                                    AppGroup removedCell = page.remove(page.size() - 1);
                                    if (removedCell.items.size() > 0) {
                                        Logger.warn("Something goes wrong and app is moved from page: " + data.indexOf(page));
                                        // The removed cell is no longer on its page, so
                                        // addAppToPage's duplicate check passes unless the package
                                        // is also present elsewhere.
                                        addAppToPage(data, removedCell);
                                    }
                                }
                            }

                            isChanged = true;
                        }
                    } else {
                        if (page == null) {
                            Answers.getInstance().logCustom(new CustomEvent("page in data is null!!!"));
                        }
                    }
                }
            } catch (NullPointerException e) {
                ErrorReporter.report(e);
            }
        }
        return isChanged;
    }

    /**
     * Page 0 is never checked. Any later page where no item is unlocked, including a page of only
     * empty cells, first has its locked items moved by relocateConstantApps and is then removed
     * through the iterator. Returns true when at least one page was removed.
     */
    private static boolean removeEmptyPages(ArrayList<ArrayList<AppGroup>> data) {
        boolean isChanged = false;
        if (data != null) {
            try {
                int count = -1;
                Iterator<ArrayList<AppGroup>> it = data.iterator();
                while (it.hasNext()) {
                    ArrayList<AppGroup> p = it.next();
                    count++;

                    // count is the position of the current page. It is read only to skip index 0,
                    // and it is decremented after each removal so it stays in step with the
                    // shrinking list.
                    if (count < 1) {
                        continue;
                    }

                    if (isPageOfConstantApps(p)) {
                        // indexOf is taken before it.remove(), so relocateConstantApps still sees
                        // the page at that index.
                        relocateConstantApps(data, data.indexOf(p));
                        isChanged |= true;

                        it.remove();
                        count--;
                        isChanged = true;
                    }
                }
            } catch (NullPointerException | ConcurrentModificationException e) {
                ErrorReporter.report(e);
            }
        }
        return isChanged;
    }

    /**
     * Removes each non-system item whose package and key match no launcher activity, using the
     * item iterator so the groups can shrink while they are walked. System items are always kept.
     * A group that becomes empty stays as an empty cell, and no page is removed here.
     */
    private static boolean removeMissingApps(ArrayList<ArrayList<AppGroup>> data,
                                             List<ResolveInfo> dataInDevice) {
        boolean isChanged = false;
        try {
            for (ArrayList<AppGroup> page : data) {
                for (AppGroup group : page) {
                    Iterator<AppItem> itemIt = group.items.iterator();
                    while (itemIt.hasNext()) {
                        AppItem item = itemIt.next();
                        boolean isToRemove =
                                !item.system && !isInstalled(dataInDevice, item);
                        if (isToRemove) {
                            isChanged |= true;

                            itemIt.remove();
                            isChanged = true;
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return isChanged;
    }

    /**
     * For each launcher activity outside this app's own package, an item is created and placed
     * when findAppItem finds no item with that package. Matching is by package only, so an extra
     * launcher activity of a package already shown is not added. findAppItem also refreshes the
     * icons of the items it finds and removes their duplicates. One save follows the whole loop,
     * though placements that wait for a category fetch save again on their own.
     */
    private static boolean addNewlyInstalledApps(ArrayList<ArrayList<AppGroup>> data,
                                                 List<ResolveInfo> dataInDevice) {
        boolean isChanged = false;
        PackageManager pManager = AppContextHolder.getInstance().getContext().getPackageManager();
        try {
            for (ResolveInfo info : dataInDevice) {
                if (!info.activityInfo.packageName.equals(MyApplication.getAppPackageName())) {
                    if (findAppItem(data, info) == null) {
                        isChanged |= true;

                        AppItem item = createAppItem(info, pManager);

                        String label = "checkAppInArray: " + item.title;
                        CustomEvent event = new CustomEvent(label);
                        Answers.getInstance().logCustom(event);

                        addAppToPage(data, new AppGroup(item));
                    }
                }
            }
            saveAsync(data);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Logger.warn("log => String is too long, truncating to 100 characters");
        }
        return isChanged;
    }

    /**
     * Builds the expected list of built-in items. Messages is listed near the top when the device
     * has telephony, and in place of Phone when it does not, so it appears once either way. Music
     * is listed only when the device has a camera. Each expected item is searched for by package
     * and key. A found item whose stored icon URI differs takes the expected URI and priority. A
     * missing item is placed through addAppToPage.
     */
    private static boolean validateConstantApps(ArrayList<ArrayList<AppGroup>> data) {
        boolean isChanged = false;

        Logger.debug("Start constant apps validation");

        if (data != null) {
            ArrayList<AppItem> dataInCode = new ArrayList<>();

            Context context = AppContextHolder.getInstance().getContext();

            if (DeviceHelper.hasTelephony(context)) {
                dataInCode.add(new AppItem(R.string.appMessages, R.drawable.ic_sms,
                        ThemeUtils.getIconUri(R.drawable.ic_sms, context)));
            }

            dataInCode.add(new AppItem(R.string.appCalendar, 100,
                    ThemeUtils.getIconUri(R.drawable.ic_calendar, context)));

            dataInCode.add(new AppItem(R.string.appPhotos, R.drawable.ic_photos,
                    ThemeUtils.getIconUri(R.drawable.ic_photos, context)));
            if (DeviceHelper.hasCamera(context)) {
                dataInCode.add(new AppItem(R.string.appMusic, R.drawable.ic_music,
                        ThemeUtils.getIconUri(R.drawable.ic_music, context)));
            }
            dataInCode.add(new AppItem(R.string.appClock, 101,
                    ThemeUtils.getIconUri(R.drawable.ic_clock_small, context)));
            dataInCode.add(new AppItem(R.string.appMaps, R.drawable.ic_maps,
                    ThemeUtils.getIconUri(R.drawable.ic_maps, context)));
            AppItem item = new AppItem(R.string.appBooster, 103,
                    ThemeUtils.getIconUri(R.drawable.ic_boost, context));
            dataInCode.add(item);
            dataInCode.add(new AppItem(R.string.appBeSettings, R.drawable.ic_settings,
                    ThemeUtils.getIconUri(R.drawable.ic_settings, context)));
            dataInCode.add(new AppItem(R.string.appHideApps, R.drawable.ic_safe_app,
                    ThemeUtils.getIconUri(R.drawable.ic_safe_app, context)));

            // Built with AppItem's boolean constructor, the same entry that defaultPages adds.
            dataInCode.add(new AppItem(true));

            item = new AppItem(R.string.appShuffle, R.drawable.ic_shuffle,
                    ThemeUtils.getIconUri(R.drawable.ic_shuffle, context));
            // A non-zero position keeps findAppItem's theme-icon branch, which needs position 0,
            // from applying to this item. createShufflePage sets the same value.
            item.position = 104;

            dataInCode.add(item);

            if (DeviceHelper.hasTelephony(context)) {
                dataInCode.add(new AppItem(R.string.appPhone, R.drawable.ic_call,
                        ThemeUtils.getIconUri(R.drawable.ic_call, context)));
            } else {
                dataInCode.add(new AppItem(R.string.appMessages, R.drawable.ic_sms,
                        ThemeUtils.getIconUri(R.drawable.ic_sms, context)));
            }

            dataInCode.add(new AppItem(R.string.appMail, R.drawable.ic_mail,
                    ThemeUtils.getIconUri(R.drawable.ic_mail, context)));
            dataInCode.add(new AppItem(R.string.allApps, R.drawable.ic_all_apps,
                    ThemeUtils.getIconUri(R.drawable.ic_all_apps, context)));
            dataInCode.add(new AppItem(R.string.appBrowser, R.drawable.ic_brow,
                    ThemeUtils.getIconUri(R.drawable.ic_brow, context)));
            dataInCode.add(new AppItem(R.string.appCamera, R.drawable.ic_cam,
                    ThemeUtils.getIconUri(R.drawable.ic_cam, context)));

            for (AppItem codeItem : dataInCode) {
                boolean isFound = false;
                for (ArrayList<AppGroup> array : data) {
                    Iterator<AppGroup> it = array.iterator();
                    while (it.hasNext()) {
                        AppGroup ig = it.next();

                        Iterator<AppItem> itemIterator = ig.items.iterator();
                        while (itemIterator.hasNext()) {
                            AppItem ai = itemIterator.next();
                            // Both the package name and the key must match, so the saved items
                            // must have a non-null packageName.
                            if (ai.packageName.equals(codeItem.packageName) && ai.key.equals(codeItem.key)) {
                                isFound = true;

                                // A saved item with a null icon URI is left as it is and does not
                                // count as a change.
                                if (ai.iconUri != null && !ai.iconUri.equals(codeItem.iconUri)) {
                                    Logger.logAll("SAVED: " + ai.iconUri, "label:" + ai.title);
                                    Logger.debug("NEW:   " + codeItem.iconUri);
                                    ai.iconUri = codeItem.iconUri;
                                    ai.priority = codeItem.priority;
                                    isChanged = true;
                                }
                                // This break leaves only the item loop. The isFound checks below
                                // then leave the group loop and the page loop, so the search stops
                                // at the first match.
                                break;
                            }
                        }
                        if (isFound) {
                            break;
                        }
                    }

                    if (isFound) {
                        break;
                    }
                }

                if (!isFound) {
                    isChanged |= true;
                    addAppToPage(data, new AppGroup(codeItem));
                }
            }

            Logger.debug("isChanged: " + Boolean.toString(isChanged));
        }

        return isChanged;
    }

    /**
     * True when every item is locked. An empty list gives true, since both counts are 0.
     */
    public static boolean allConstantApps(ArrayList<AppItem> items) {
        int amountOfConstantApps = 0;
        for (int i = 0; i < items.size(); i++) {
            AppItem item = items.get(i);
            if (item.locked) {
                amountOfConstantApps++;
            }
        }
        return items.size() == amountOfConstantApps;
    }

    /**
     * True unless some cell holds an unlocked item. A page of empty cells and an empty page both
     * give true. The break leaves only the item loop, but the flag stays false once it is cleared.
     */
    private static boolean isPageOfConstantApps(ArrayList<AppGroup> page) {
        boolean isToRemove = true;
        for (AppGroup cell : page) {
            if (cell.items.size() > 0) {
                for (AppItem item : cell.items) {
                    if (!item.locked) {
                        isToRemove = false;
                        break;
                    }
                }
            }
        }
        return isToRemove;
    }

    /**
     * For each locked item on page pageNo, PointFinder is asked for an empty slot, passing 1, and
     * the item's cell is moved there. Failing that, the cell is moved to the "Others" group's
     * point. Failing both, the item is appended to the first cell of page 1, which requires that
     * page to exist and have a cell.
     */
    private static void relocateConstantApps(ArrayList<ArrayList<AppGroup>> data,
                                             int pageNo) {
        ArrayList<AppGroup> page = data.get(pageNo);
        for (AppGroup cell : page) {
            if (cell.items.size() > 0) {
                for (AppItem item : cell.items) {
                    if (item.locked) {
                        Point emptySlot = PointFinder.findEmptySlot(data, 1);
                        // The source is given as the page number and the cell's index, both taken
                        // before any move on this pass.
                        Point source = new Point(pageNo, page.indexOf(cell));
                        Point destination;
                        if (emptySlot != null) {
                            destination = emptySlot;
                            PointFinder.moveCell(destination, source, data);
                        } else {
                            destination = PointFinder.findCategoryPoint(data, "Others");
                            if (destination != null) {
                                PointFinder.moveCell(destination, source, data);
                            } else {
                                data.get(1).get(0).items.add(item);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first cell with no items, or -1 when every cell holds something.
     * For example, cells holding 2, 1, 0 and 0 items give index 2.
     */
    private static int findFreeCellIndex(ArrayList<AppGroup> page) {
        int count = 0;
        for (AppGroup cell : page) {
            if (isCellEmpty(cell)) {
                return count;
            }
            count++;
        }
        return -1;
    }

    private static boolean isCellEmpty(AppGroup cell) {
        // Needs a non-null items list. A null list throws here rather than counting as empty.
        return cell.items.size() == 0;
    }

    /**
     * Returns the first item of the package and refreshes its icon; later duplicates are removed.
     */
    public static AppItem findAppItem(ArrayList<ArrayList<AppGroup>> data, ResolveInfo info) {
        AppItem foundItem = null;

        // A null list falls back to the application's data. When that is also null, null is
        // returned.
        if (data == null) {
            MyApplication appContext =
                    (MyApplication) AppContextHolder.getInstance().getContext();
            data = appContext.getData();
        }
        if (data != null) {
            boolean isFound = false;
            for (ArrayList<AppGroup> array : data) {
                for (AppGroup ig : array) {
                    if (ig.items != null) {
                        Iterator<AppItem> itemIterator = ig.items.iterator();
                        while (itemIterator.hasNext()) {
                            AppItem ai = itemIterator.next();
                            // Matches on package only, so any activity of the same package counts.
                            // The item found first is kept and every later match is removed
                            // through the iterator.
                            if (ai.packageName.equals(info.activityInfo.packageName)) {
                                if (isFound) {
                                    Logger.debug("removed: " + ai.packageName);
                                    itemIterator.remove();
                                    continue;
                                }

                                isFound = true;

                                if (ai.title.equals("Calculator")) {
                                    Logger.debug("Updated uri for: " + ai.title + " Resource: " + ai.iconUri);
                                }

                                // A system item at position 0 takes its icon from ThemeUtils,
                                // keyed by its priority. Every other item is checked against the
                                // bundled icons and falls back to the activity's own icon through
                                // iconUriFor.
                                if (ai.system && ai.position == 0) {
                                    ai.iconUri = ThemeUtils.getIconUri(ai.priority,
                                            AppContextHolder.getInstance().getContext());
                                } else {
                                    int resId = iconResForPackage(ai.packageName);
                                    boolean containsInIconPack = (resId != -1);
                                    // With a bundled icon and the pack enabled, the item becomes
                                    // selectable and points into this launcher's package. With the
                                    // pack off, ThemeUtils builds the URI from the drawable and
                                    // the item.
                                    if (containsInIconPack) {
                                        if (ThemeUtils.isIconPackEnabled()) {
                                            ai.selectable = true;
                                            ai.iconUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                                    + MyApplication.getAppPackageName() + "/" + resId;
                                        } else {
                                            ai.iconUri = ThemeUtils.getIconUri(resId,
                                                    AppContextHolder.getInstance().getContext(), ai);
                                        }
                                    } else {
                                        ai.iconUri = iconUriFor(info.activityInfo);
                                    }
                                }

                                if (ai.title.equals("Calculator")) {
                                    Logger.debug("Updated uri for: " + ai.title + " Resource: " + ai.iconUri);
                                }

                                // Later matches hit the continue above, so this stays the first
                                // item found.
                                foundItem = ai;
                            }
                        }
                    }
                }
            }
        }

        return foundItem;
    }

    /**
     * Compares every item's package with the package of dataGroup's first item, so dataGroup must
     * hold at least one item. A null list falls back to the application's data, and false is
     * returned when that is null. A NullPointerException while walking is reported and gives
     * false.
     */
    private static boolean containsPackage(ArrayList<ArrayList<AppGroup>> data, AppGroup dataGroup) {
        if (data == null) {
            MyApplication appContext =
                    (MyApplication) AppContextHolder.getInstance().getContext();
            data = appContext.getData();
            if (data == null) {
                return false;
            }
        }

        try {
            for (ArrayList<AppGroup> array : data) {
                if (array != null) {
                    for (AppGroup ig : array) {
                        if (ig.items != null) {
                            Iterator<AppItem> it = ig.items.iterator();
                            while (it.hasNext()) {
                                AppItem ai = it.next();
                                if (ai.packageName.equals(dataGroup.items.get(0).packageName)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (NullPointerException e) {
            ErrorReporter.report(e);
        }

        return false;
    }

    /**
     * An item matches only when its packageName and key agree with the activity's package name
     * and class name. A NullPointerException in the list gives false.
     */
    private static boolean isInstalled(List<ResolveInfo> appList, AppItem item) {
        String className;
        String packageName;

        try {
            for (ResolveInfo info : appList) {
                className = info.activityInfo.name;
                packageName = info.activityInfo.packageName;
                if (item.packageName.equals(packageName) && item.key.equals(className)) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * intentForCategory uses this to choose between the installed Maps package and a generic geo
     * intent.
     */
    public static boolean hasLaunchIntent(PackageManager manager, String packageName) {
        return manager.getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * Checks the lowercased package against a fixed list of substrings, in order. An entry wins
     * only when it matches and rememberIcon agrees, and rememberIcon is called only after a
     * substring matches. When another package has already claimed that icon, the search moves on
     * to later entries and may return -1, so the result depends on which package asked first. For
     * example, the first package containing "notes" gets ic_notes, and a second one gets it only
     * by matching a later entry.
     */
    public static int iconResForPackage(String packageName) {
        int res;
        if (packageName.toLowerCase().contains("calcu") &&
                rememberIcon(R.drawable.ic_calculator, packageName)) {
            res = R.drawable.ic_calculator;
        } else if (packageName.toLowerCase().contains("notes") &&
                rememberIcon(R.drawable.ic_notes, packageName)) {
            res = R.drawable.ic_notes;
        } else if (packageName.toLowerCase().contains("voice") &&
                rememberIcon(R.drawable.ic_voicerec, packageName)) {
            res = R.drawable.ic_voicerec;
        } else if (packageName.toLowerCase().contains("contacts") &&
                rememberIcon(R.drawable.ic_contacts, packageName)) {
            res = R.drawable.ic_contacts;
        } else if (packageName.toLowerCase().contains("memo") &&
                rememberIcon(R.drawable.ic_remainder, packageName)) {
            res = R.drawable.ic_remainder;
        } else if (packageName.toLowerCase().contains("com.facebook.katana") &&
                rememberIcon(R.drawable.ic_facebook, packageName)) {
            res = R.drawable.ic_facebook;
        } else if (packageName.toLowerCase().contains("com.whatsapp") &&
                rememberIcon(R.drawable.ic_whatsapp, packageName)) {
            res = R.drawable.ic_whatsapp;
        } else if (packageName.toLowerCase().contains("com.google.android.apps.inbox") &&
                rememberIcon(R.drawable.ic_inbox, packageName)) {
            res = R.drawable.ic_inbox;
        } else if (packageName.toLowerCase().contains("com.google.android.gm") &&
                rememberIcon(R.drawable.ic_gmail, packageName)) {
            res = R.drawable.ic_gmail;
        } else if (packageName.toLowerCase().contains("com.google.android.youtube") &&
                rememberIcon(R.drawable.ic_youtube, packageName)) {
            res = R.drawable.ic_youtube;
        } else if (packageName.toLowerCase().contains("com.google.android.talk") &&
                rememberIcon(R.drawable.ic_hangouts, packageName)) {
            res = R.drawable.ic_hangouts;
        } else if (packageName.toLowerCase().contains("com.instagram.android") &&
                rememberIcon(R.drawable.ic_instagram, packageName)) {
            res = R.drawable.ic_instagram;
        } else if (packageName.toLowerCase().contains("com.twitter.android") &&
                rememberIcon(R.drawable.ic_twitter, packageName)) {
            res = R.drawable.ic_twitter;
        } else if (packageName.toLowerCase().contains("com." +
                "android.vending") && rememberIcon(R.drawable.ic_playstore, packageName)) {
            res = R.drawable.ic_playstore;
        } else if (packageName.toLowerCase().contains("com.google.android.keep") &&
                rememberIcon(R.drawable.ic_keep, packageName)) {
            res = R.drawable.ic_keep;
        } else if (packageName.toLowerCase().contains("jp.naver.line.android") &&
                rememberIcon(R.drawable.ic_line, packageName)) {
            res = R.drawable.ic_line;
        } else if (packageName.toLowerCase().contains("com.facebook.orca") &&
                rememberIcon(R.drawable.ic_messenger, packageName)) {
            res = R.drawable.ic_messenger;
        } else if (packageName.toLowerCase().contains("com.skype.raider") &&
                rememberIcon(R.drawable.ic_skype, packageName)) {
            res = R.drawable.ic_skype;
        } else if (packageName.toLowerCase().contains("com.snapchat.android") &&
                rememberIcon(R.drawable.ic_snapchat, packageName)) {
            res = R.drawable.ic_snapchat;
        } else if (packageName.toLowerCase().contains("com.viber.voip") &&
                rememberIcon(R.drawable.ic_viber, packageName)) {
            res = R.drawable.ic_viber;
        } else if (packageName.toLowerCase().contains("com.tencent.mm") &&
                rememberIcon(R.drawable.ic_wechat, packageName)) {
            res = R.drawable.ic_wechat;
        } else if (packageName.toLowerCase().contains("com.yahoo.mobile.client.android.yahoo") &&
                rememberIcon(R.drawable.ic_yahoo, packageName)) {
            res = R.drawable.ic_yahoo;
        } else {
            res = -1;
        }
        return res;
    }

    // each bundled icon is bound to the first package that asked for it
    private static boolean rememberIcon(int key, String packageName) {
        // A null value means no package has claimed this icon yet in this process.
        String val = iconPackageMap.get(key);
        if (val == null) {
            iconPackageMap.append(key, packageName);
            return true;
        } else {
            if (packageName.equals(iconPackageMap.get(key))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Gathers the locked, non-system items from every cell into a new group. The items stay in
     * their cells, so the group shares those objects with the data. A null list gives null, and a
     * cell with a null items list is skipped.
     */
    public static AppGroup collectConstantApps(ArrayList<ArrayList<AppGroup>> data) {
        AppGroup content = new AppGroup();
        if (data == null) {
            content = null;
        } else {
            for (ArrayList<AppGroup> array : data) {
                for (AppGroup ig : array) {
                    if (ig.items != null) {
                        for (AppItem ai : ig.items) {
                            if (ai.locked) {
                                if (!ai.system) {
                                    content.items.add(ai);
                                }
                            }
                        }
                    }
                }
            }
        }

        return content;
    }

    /**
     * Maps a built-in entry name to an intent, and treats any other value as a package name whose
     * launch intent is returned. The result can be null for Shuffle and Booster, which only log an
     * analytics event, for a package with no launch intent, and for Messages when the default SMS
     * app has none. Callers must handle null. Shuffle is logged as a timed event through the
     * second argument.
     */
    public static Intent intentForCategory(String category, PackageManager pm, Context context) {
        int index = 0;
        Intent intent;

        switch (category) {
            case "Shuffle":
                FlurryAgent.logEvent(context.getString(R.string.shuffle_events), true);
                intent = null;
                break;
            case "Booster":
                FlurryAgent.logEvent(context.getString(R.string.booster_event));
                intent = null;
                break;
            case "All Apps":
                intent = new Intent(context, AllAppsActivity.class);
                break;
            case "Be Settings":
                intent = new Intent(context, SettingsActivity.class);
                break;
            case "Hide Apps":
                if (PassCodeChecker.shouldShowIntro(context)) {
                    intent = new Intent(context, HideAppsIntroActivity.class);
                } else {
                    intent = new Intent(context, PassCodeActivity.class);
                }
                break;
            case "Camera":
                // Tries two camera packages by launch intent before the generic still-image
                // action. Every camera path adds FLAG_ACTIVITY_NEW_TASK.
                if (pm.getLaunchIntentForPackage("com.android.camera") != null) {
                    intent = pm.getLaunchIntentForPackage("com.android.camera");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else if (pm.getLaunchIntentForPackage("com.htc.camera") != null) {
                    intent = pm.getLaunchIntentForPackage("com.htc.camera");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                break;
            case "Browser":
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_APP_BROWSER);
                break;
            case "Mail":
                // Tries two mail packages. A found launch intent gains the launcher category. With
                // neither installed, the result is a MAIN intent for the email app category.
                intent = pm.getLaunchIntentForPackage("com.google.android.apps.inbox");
                if (intent == null) {
                    intent = pm.getLaunchIntentForPackage("com.google.android.gm");
                }
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                } else {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_EMAIL);
                }
                break;
            case "Clock":
                Logger.debug("Clock Widget Clicked");

                // The do-while reads index 0 before any length check, so alarmClockPackages must
                // not be empty. The loop stops at the first package with a launch intent, and
                // ACTION_SET_ALARM is the fallback.
                do {
                    intent = pm.getLaunchIntentForPackage(AlarmClockPackages.alarmClockPackages[index]);
                    index++;
                } while (index < AlarmClockPackages.alarmClockPackages.length && intent == null);
                if (intent == null) {
                    intent = new Intent(AlarmClock.ACTION_SET_ALARM);
                }
                break;
            case "Maps":
                intent = new Intent(Intent.ACTION_VIEW);
                String mapsPckName = "com.google.android.apps.maps";
                if (hasLaunchIntent(pm, mapsPckName)) {
                    intent.setPackage(mapsPckName);
                } else {
                    intent.setData(Uri.parse("geo:0,0"));
                }

                break;
            case "Messages":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // From KitKat on, the default SMS app is opened directly. Without a default,
                    // and on older versions, a MAIN intent for the messaging category is used.
                    String defSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                    if (defSmsPackage != null) {
                        intent = pm.getLaunchIntentForPackage(defSmsPackage);
                    } else {
                        intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
                    }
                } else {
                    intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
                }
                break;
            case "Photos":
                // Works like the clock search over galleryPackages. With none installed, a chooser
                // over the media images URI is built, and NEW_TASK is added to whichever intent
                // results.
                do {
                    intent = pm.getLaunchIntentForPackage(AlarmClockPackages.galleryPackages[index]);
                    index++;
                } while (index < AlarmClockPackages.galleryPackages.length && intent == null);
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("content://media/internal/images/media"));
                    intent = Intent.createChooser(intent, "Open gallery");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case "Calendar":
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("content://com.android.calendar/time"));
                break;
            case "Music":
                intent = new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER);
                break;
            case "Phone":
                // Badges are cleared only when the badge preference is on, which defaults to off,
                // and this happens before the dialer intent is returned.
                if (PreferenceUtils.getBooleanResource(R.string.key_badges, false)) {
                    ScreenHelper.clearBadges(context);
                }
                intent = new Intent(Intent.ACTION_DIAL);
                break;
            default:
                intent = pm.getLaunchIntentForPackage(category);
                break;
        }

        return intent;
    }

    /**
     * True only for the two fixed names. Everything else, including null-free unknown names, gives
     * false.
     */
    public static boolean isSpecialCategory(String packageName) {
        switch (packageName) {
            case "Hot Sonar":
            case "Online Games":
                return true;
            default:
                return false;
        }
    }

    /**
     * Four cells, with no padding to the cell count: Phone or, without telephony, Messages, then
     * Mail, Browser and Camera.
     */
    public static ArrayList<AppGroup> defaultFirstPage(Context context) {
        ArrayList<AppGroup> content = new ArrayList<>();
        if (DeviceHelper.hasTelephony(context)) {
            content.add(new AppGroup(new AppItem(R.string.appPhone, R.drawable.ic_call,
                    ThemeUtils.getIconUri(R.drawable.ic_call, context))));
        } else {
            content.add(new AppGroup(new AppItem(R.string.appMessages, R.drawable.ic_sms,
                    ThemeUtils.getIconUri(R.drawable.ic_sms, context))));
        }
        content.add(new AppGroup(new AppItem(R.string.appMail, R.drawable.ic_mail,
                ThemeUtils.getIconUri(R.drawable.ic_mail, context))));
        content.add(new AppGroup(new AppItem(R.string.appBrowser, R.drawable.ic_brow,
                ThemeUtils.getIconUri(R.drawable.ic_brow, context))));
        content.add(new AppGroup(new AppItem(R.string.appCamera, R.drawable.ic_cam,
                ThemeUtils.getIconUri(R.drawable.ic_cam, context))));

        return content;
    }

    /**
     * A page with one cell holding the shuffle item. fillPagesWithApps fills the rest of this
     * page. Position 104 matches what validateConstantApps expects.
     */
    private static ArrayList<AppGroup> createShufflePage(Context context) {
        ArrayList<AppGroup> content = new ArrayList<>();
        AppGroup appGroup = new AppGroup(new AppItem(R.string.appShuffle, R.drawable.ic_shuffle,
                ThemeUtils.getIconUri(R.drawable.ic_shuffle, context)));
        appGroup.items.get(0).position = 104;
        content.add(0, appGroup);


        return content;
    }

    /**
     * With telephony and a camera, 11 built-in cells come before the padding. For example, a cell
     * count of 20 then adds 9 empty groups. Without telephony there is no Messages cell here, and
     * a cell count below the number of built-ins leaves the page longer than the cell count.
     */
    public static ArrayList<AppGroup> defaultPages(Context context) {
        ArrayList<AppGroup> content = new ArrayList<>();
        if (DeviceHelper.hasTelephony(context)) {
            content.add(new AppGroup(new AppItem(R.string.appMessages, R.drawable.ic_sms,
                    ThemeUtils.getIconUri(R.drawable.ic_sms, context))));
        }
        content.add(new AppGroup(new AppItem(R.string.appCalendar, 100,
                ThemeUtils.getIconUri(R.drawable.ic_calendar, context))));

        content.add(new AppGroup(new AppItem(R.string.appPhotos, R.drawable.ic_photos,
                ThemeUtils.getIconUri(R.drawable.ic_photos, context))));
        if (DeviceHelper.hasCamera(context)) {
            content.add(new AppGroup(new AppItem(R.string.appMusic, R.drawable.ic_music,
                    ThemeUtils.getIconUri(R.drawable.ic_music, context))));
        }
        content.add(new AppGroup(new AppItem(R.string.appClock, 101,
                ThemeUtils.getIconUri(R.drawable.ic_clock_small, context))));
        content.add(new AppGroup(new AppItem(R.string.appMaps, R.drawable.ic_maps,
                ThemeUtils.getIconUri(R.drawable.ic_maps, context))));
        content.add(new AppGroup(new AppItem(R.string.appBooster, 103,
                ThemeUtils.getIconUri(R.drawable.ic_boost, context))));
        content.add(new AppGroup(new AppItem(R.string.appBeSettings, R.drawable.ic_settings,
                ThemeUtils.getIconUri(R.drawable.ic_settings, context))));
        content.add(new AppGroup(new AppItem(R.string.appHideApps, R.drawable.ic_safe_app,
                ThemeUtils.getIconUri(R.drawable.ic_safe_app, context))));
        content.add(new AppGroup(new AppItem(true)));
        content.add(new AppGroup(new AppItem(R.string.allApps, R.drawable.ic_all_apps,
                ThemeUtils.getIconUri(R.drawable.ic_all_apps, context))));

        while (content.size() < ScreenParams.getCellCount()) {
            content.add(new AppGroup());
        }

        return content;
    }

    /**
     * Queries every activity that answers MAIN with the LAUNCHER category. A RuntimeException from
     * the PackageManager is reported and gives null, and checkDataValidation then skips all its
     * steps.
     */
    private static List<ResolveInfo> queryLauncherActivities() {
        PackageManager pm = AppContextHolder.getInstance().getContext().getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> dataInDevice;
        try {
            dataInDevice = pm.queryIntentActivities(intent, 0);
        } catch (RuntimeException e) {
            ErrorReporter.report(e);
            dataInDevice = null;
        }
        return dataInDevice;
    }

    /**
     * Run once by saveAll on the saving thread after the pages are written, then cleared.
     */
    public interface OnDoneListener {
        void onDone();
    }
}
