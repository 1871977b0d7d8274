/*
 * Hosts the home screen over the page data that MyApplication holds. onCreate sends the user to
 * LoadingActivity when there is no data yet; otherwise it binds the dock to list 0 and builds the
 * pager and its indicators from the remaining lists. Grid adapters report taps, uninstalls and
 * drag hovers through the ItemActionListener methods. Changes come back either as a redraw of
 * every adapter found among the fragments, or as a pager rebuild when the number of pages moved.
 * Static flags carry edit-mode and uninstall state between the adapters, the folder views and the
 * uninstall result, and the data is saved asynchronously on pause, on leaving edit mode and after
 * each uninstall result.
 */
package com.talterio.ui.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.PermissionChecker;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.ui.adapters.AppGridAdapter;
import com.talterio.ui.adapters.pager.ScreenPagerAdapter;
import com.talterio.ui.customviews.EnlargeFolderView;
import com.talterio.ui.customviews.HideAppsFolderView;
import com.talterio.ui.customviews.MainSectionsViewPager;
import com.talterio.ui.fragments.AppListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen: the pages pager with its indicators, the dock row under it, and content_frame for
 * the folder overlays. Page 0 of the application's data is the dock; pages 1.. are the pager
 * sections 0... Cells, the pager and the overlays reach this activity through their context, the
 * rest of the app through MyApplication.getMainActivity().
 */
public class MainActivity extends AppCompatActivity implements AppGridAdapter.ItemActionListener {
    /**
     * Boolean extra: open the hidden-apps folder (sent by the pass code and intro screens).
     */
    public static final String EXTRA_OPEN_HIDDEN_APPS = "open_hidden_apps";
    /**
     * Request code of the uninstall screen (PageDataManager.uninstallPackage).
     */
    public static final int REQUEST_UNINSTALL = 2;
    /**
     * Request code of the camera permission (PermissionsActivity); the result needs no handling.
     */
    private static final int REQUEST_CAMERA = 3;

    /**
     * True while the home grids wobble and show their x; stopEditMode clears it from Back or Home
     * and saves the pages.
     */
    public static boolean sEditMode;
    /**
     * Dock position last hovered by a cell dragged from a page.
     */
    public static int sEmptyCellIndex;
    /**
     * Set by a folder's x so that the folder stays open under the uninstall screen.
     */
    public static boolean sSkipCloseFolder;
    /**
     * True from the start of an uninstall until its result: PackageChangesReceiver leaves the pages
     * alone meanwhile, and the result removes the app here.
     */
    public static boolean sPendingRemoval;
    /**
     * Where the uninstall of a page cell started: x is the section (-1 for the dock), y the cell.
     */
    public static Point sPendingRemovalPoint;

    /**
     * The open EnlargeFolderView or HideAppsFolderView, or null.
     */
    public View mFolderView;
    /**
     * One indicator per section, in section order.
     */
    public List<RadioButton> mIndicators = new ArrayList<>();
    /**
     * Redraws the pages and the dock; rebuilds the pager when the number of pages changed.
     */
    public Runnable mUpdateUiRunnable = new Runnable() {
        @Override
        public void run() {
            // The data holds the dock plus one list per page, so with 4 lists a 3-page pager is
            // only redrawn, while a pager of any other count is rebuilt.
            if (getPageData().size() - 1 != mPagerAdapter.getCount()) {
                updateViewPager();
            } else {
                // The redraw reaches the dock and only the pages whose fragments the fragment
                // manager holds at this moment.
                for (AppGridAdapter adapter : getGridAdapters()) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private MainSectionsViewPager mViewPager;
    /**
     * Replaced on every updateViewPager; it is also the pager's page-change listener, so it is
     * unregistered before it is replaced.
     */
    private ScreenPagerAdapter mPagerAdapter;
    /**
     * Built once in onCreate over the list at index 0 and never replaced; startWobbleFlow compares
     * adapters against it.
     */
    private AppGridAdapter mDockAdapter;
    private LinearLayout mIndicatorsLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication app = (MyApplication) getApplication();
        // Nothing saved yet: the first-run screen builds the pages and comes back here.
        if (app.getData() == null) {
            startActivity(new Intent(this, LoadingActivity.class));
            // finish keeps this empty instance off the back stack, and the return comes before
            // setMainActivity, so the application never points at it.
            finish();
            return;
        }
        // Registered first, so MyApplication.getMainActivity returns this instance from here until
        // onDestroy clears it.
        app.setMainActivity(this);
        setContentView(R.layout.activity_main);
        // Made after the layout, since it sizes bottomRecyclerView.
        new ScreenParams(this);

        ArrayList<ArrayList<AppGroup>> data = getPageData();
        // checkDataValidation runs before any adapter binds the data, so the grids see the pages
        // as it left them; a true result is saved at once.
        if (PageDataManager.checkDataValidation(data)) {
            PageDataManager.saveAsync(data);
        }

        mViewPager = (MainSectionsViewPager) findViewById(R.id.home_pager);
        mIndicatorsLayout = (LinearLayout) findViewById(R.id.indicatorsLinLayout);

        RecyclerView dock = (RecyclerView) findViewById(R.id.bottomRecyclerView);
        dock.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mDockAdapter = new AppGridAdapter(data.get(0), this, -2);
        dock.setAdapter(mDockAdapter);

        // updateViewPager uses mViewPager, mIndicatorsLayout and mDockAdapter, so it runs only
        // after all three are assigned.
        updateViewPager();

        // A null savedInstanceState skips the extra on recreation, for example after rotation, so
        // the same intent does not open the folder a second time.
        if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_OPEN_HIDDEN_APPS, false)) {
            openHiddenApps();
        }

        // The torch of the quick-toggle notification needs the camera: asked once, where there is
        // a camera at all.
        String[] cameraPermission = {Manifest.permission.CAMERA};
        if (DeviceHelper.hasCamera(this) && !PermissionChecker.arePermissionsGranted(cameraPermission)
                && !PreferenceUtils.getBooleanResource(R.string.key_camera_asked, false)) {
            // The asked flag is stored before the request, so the dialog appears once even if the
            // user denies it or leaves it.
            PreferenceUtils.putResourceValue(R.string.key_camera_asked, true);
            PermissionsActivity.startActivityForResult(this, REQUEST_CAMERA, cameraPermission);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the CLEAR_TOP and SINGLE_TOP flags that PassCodeActivity uses, a running home
        // receives the extra here instead of in onCreate.
        if (intent.getBooleanExtra(EXTRA_OPEN_HIDDEN_APPS, false)) {
            openHiddenApps();
        } else if (DeviceHelper.isHomeIntent(intent)) {
            // Home pressed while home shows.
            closeOpenFolder();
            if (sEditMode) {
                stopEditMode();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Launch counts, "new" marks, renames and moves live in memory until saved.
        PageDataManager.saveAsync(getPageData());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An open folder closes when another screen covers home, except under the uninstall
        // screen started from it.
        if (!sSkipCloseFolder) {
            closeOpenFolder();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication app = (MyApplication) getApplication();
        // The reference is cleared only while it still points here, so a newer instance that
        // registered before this one was destroyed keeps its registration.
        if (app.getMainActivity() == this) {
            app.setMainActivity(null);
        }
    }

    @Override
    public void onBackPressed() {
        // Home never finishes: Back only closes a folder, then leaves edit mode.
        if (closeOpenFolder()) {
            return;
        }
        if (sEditMode) {
            stopEditMode();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UNINSTALL) {
            // Both flags are cleared whatever the result, so a cancelled uninstall leaves no
            // pending state; the app counts as removed only when the package manager no longer
            // finds it.
            sPendingRemoval = false;
            sSkipCloseFolder = false;
            if (!isInstalled(PageDataManager.pendingUninstallPackage)) {
                // An open enlarged folder handles the removal itself through onAppRemoved instead
                // of the page grids.
                if (mFolderView instanceof EnlargeFolderView) {
                    EnlargeFolderView folder = (EnlargeFolderView) mFolderView;
                    folder.onAppRemoved();
                    // The folder cell under the overlay shows one icon less.
                    AppGridAdapter folderAdapter =
                            (AppGridAdapter) folder.sourceView.getTag(R.string.tagAdapter);
                    folderAdapter.notifyItemChanged(
                            (Integer) folder.sourceView.getTag(R.string.tagPositionNum));
                } else {
                    // removeApp takes the app out of the data once; any other grid showing the
                    // same page only redraws the cell.
                    boolean removed = false;
                    if (sPendingRemovalPoint != null) {
                        // For section -1 only the dock adapter matches. When two pager pages show
                        // one section, two adapters come back: the first removes cell y from the
                        // data and the second only redraws position y.
                        for (AppGridAdapter adapter : getGridAdapters(sPendingRemovalPoint.x)) {
                            if (removed) {
                                adapter.notifyItemChanged(sPendingRemovalPoint.y);
                            } else {
                                adapter.removeApp(sPendingRemovalPoint.y);
                                removed = true;
                            }
                        }
                    }
                    // No grid shows the app now: it still leaves the pages, and its page with it
                    // when nothing else is left there.
                    if (!removed && PageDataManager.removePackage(
                            PageDataManager.pendingUninstallPackage, getPageData())) {
                        // A true result from removePackage rebuilds the pager instead of just
                        // redrawing it.
                        updateViewPager();
                    }
                }
            }
            // Cleared and saved on every uninstall result, whether or not the app went away.
            sPendingRemovalPoint = null;
            PageDataManager.saveAsync(getPageData());
        }
    }

    // AppGridAdapter.ItemActionListener

    /**
     * A built-in or category item (Phone, All Apps, Hide Apps...) was tapped.
     */
    @Override
    public void onPackageSelected(String packageName) {
        // A null intent starts nothing; when no activity resolves the target, the exception goes
        // to ErrorReporter instead of crashing home.
        Intent intent = PageDataManager.intentForCategory(packageName, getPackageManager(), this);
        if (intent != null) {
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                ErrorReporter.report(e);
            }
        }
    }

    /**
     * An installed app was tapped: it is launched.
     */
    @Override
    public void onPackageOpened(String packageName) {
        // getLaunchIntentForPackage returns null for a package with no launcher entry, and the tap
        // is then ignored.
        Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * The x of a cell was tapped: the app is uninstalled (result in onActivityResult).
     */
    @Override
    public void onPackageRemoved(String packageName) {
        // The result comes back to onActivityResult with REQUEST_UNINSTALL, which reads the
        // package from PageDataManager.pendingUninstallPackage.
        PageDataManager.uninstallPackage(this, packageName);
    }

    /**
     * A dragged cell hovers the dock cell at position.
     */
    @Override
    public void onPositionSelected(int position) {
        sEmptyCellIndex = position;
    }

    @Override
    public void onPositionRemoved(int position) {
    }

    public MainSectionsViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Closes the open folder overlay. True when one was open, so the tap that closed it does
     * nothing else.
     */
    public boolean closeOpenFolder() {
        // A non-null mFolderView alone does not make this return true: the folder type's static
        // open flag must also be set.
        if (mFolderView instanceof EnlargeFolderView && EnlargeFolderView.isFolderEnlarged) {
            ((EnlargeFolderView) mFolderView).closeFolder(this);
            return true;
        }
        if (mFolderView instanceof HideAppsFolderView && HideAppsFolderView.isHideFolderOpen) {
            ((HideAppsFolderView) mFolderView).closeFolder(this);
            return true;
        }
        return false;
    }

    /**
     * Edit mode has just been switched on from a cell of this adapter: its cells and the dock
     * wobble and show their x. Other pages start when they are scrolled to (ScreenPagerAdapter).
     */
    public void startWobbleFlow(AppGridAdapter adapter) {
        // The dock is skipped when it is itself the starting adapter, so its animations are not
        // started twice.
        adapter.startWobbleAnims(true);
        if (adapter != mDockAdapter) {
            mDockAdapter.startWobbleAnims(true);
        }
    }

    public void restartDockWobble() {
        mDockAdapter.restartWobble();
    }

    public void refreshDock() {
        mDockAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the pager, e.g. after a page was removed, staying on the same page where it still
     * exists.
     */
    public void updateViewPager() {
        // Read before the adapter is swapped, so the same page can be restored afterwards.
        int current = mViewPager.getCurrentItem();
        int pageCount = getPageData().size() - 1;

        mViewPager.removeOnPageChangeListener(mPagerAdapter);
        mPagerAdapter = new ScreenPagerAdapter(getSupportFragmentManager(), pageCount, false);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(mPagerAdapter);

        // Clamped into 0..pageCount-1: on page 4 of a pager that now has 3 pages, current becomes
        // min(4, 2) = 2; with no pages, min gives -1 and max makes it 0.
        current = Math.max(0, Math.min(current, pageCount - 1));
        mViewPager.setCurrentItem(current, false);
        // The adapter's static currentPage is set here as well, so it matches the restored item
        // straight after the rebuild.
        ScreenPagerAdapter.currentPage = current;
        buildIndicators(pageCount, current);
        // The dock is redrawn on every rebuild, even when only the pages changed.
        refreshDock();
    }

    /**
     * Called when a drag starts, after the page sizes were fixed. Only a change in the number of
     * pages reaches the pager; the grids are left bound, since one of their cells is being dragged.
     */
    public void updatePageCount() {
        int pageCount = getPageData().size() - 1;
        // setPageCount changes the count on the existing adapter instead of replacing it, so the
        // grids stay bound while a cell is dragged.
        mPagerAdapter.setPageCount(pageCount);
        if (mIndicators.size() != pageCount) {
            // Indicators are rebuilt only when their number differs; the selected one is clamped
            // to the last page, so item 3 with 2 pages selects min(3, 1) = 1.
            buildIndicators(pageCount, Math.min(mViewPager.getCurrentItem(), pageCount - 1));
        }
    }

    /**
     * point.x is the pager section (-1 for the dock) and point.y the cell, as PageDataManager
     * passes them.
     */
    public void notifyAdapterAboutChangeAtPoint(Point point) {
        // Every grid showing the section is notified, so a section shown by several pager pages
        // stays in step.
        for (AppGridAdapter adapter : getGridAdapters(point.x)) {
            adapter.notifyItemChanged(point.y);
        }
    }

    private ArrayList<ArrayList<AppGroup>> getPageData() {
        // Read from the application on each call instead of cached, so every caller sees the list
        // MyApplication holds at that moment.
        return ((MyApplication) getApplication()).getData();
    }

    private void buildIndicators(int pageCount, int selected) {
        // The old buttons are dropped first, so a rebuild never leaves more indicators than pages;
        // only index selected is checked.
        mIndicatorsLayout.removeAllViews();
        mIndicators.clear();
        for (int i = 0; i < pageCount; i++) {
            // Inflated with attachToRoot false, so the addView below attaches each button exactly
            // once, with layout params built for the parent.
            RadioButton indicator = (RadioButton) getLayoutInflater()
                    .inflate(R.layout.home_indicator, mIndicatorsLayout, false);
            indicator.setChecked(i == selected);
            mIndicatorsLayout.addView(indicator);
            mIndicators.add(indicator);
        }
    }

    /**
     * The dock's adapter and those of the pages the pager holds now.
     */
    private ArrayList<AppGridAdapter> getGridAdapters() {
        ArrayList<AppGridAdapter> adapters = new ArrayList<>();
        // The dock comes first. The loop covers every fragment the manager holds, which can be
        // more than the visible page, and skips fragments whose grid adapter is still null.
        adapters.add(mDockAdapter);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AppListFragment
                    && ((AppListFragment) fragment).getGridAdapter() != null) {
                adapters.add(((AppListFragment) fragment).getGridAdapter());
            }
        }
        return adapters;
    }

    /**
     * The grids showing that section (-1 for the dock). Several pager pages can show one section.
     */
    private ArrayList<AppGridAdapter> getGridAdapters(int section) {
        ArrayList<AppGridAdapter> adapters = new ArrayList<>();
        for (AppGridAdapter adapter : getGridAdapters()) {
            // The section of a grid comes from its items list through
            // MyApplication.getSectionNumber and is compared with the one requested.
            if (MyApplication.getSectionNumber(adapter.items) == section) {
                adapters.add(adapter);
            }
        }
        return adapters;
    }

    private void stopEditMode() {
        // The flag is cleared, every grid stops wobbling, and the edits made in edit mode are
        // saved.
        sEditMode = false;
        for (AppGridAdapter adapter : getGridAdapters()) {
            adapter.stopWobbleAnims(true);
        }
        PageDataManager.saveAsync(getPageData());
    }

    private void openHiddenApps() {
        // The folder grows from its source view; the pager stands in for the Hide Apps cell.
        if (!HideAppsFolderView.isHideFolderOpen) {
            // Building the view is all that happens here, and it is skipped while a hidden folder
            // is already open, so no second folder is stacked.
            new HideAppsFolderView(this, mViewPager);
        }
    }

    private boolean isInstalled(String packageName) {
        try {
            // Flags 0 asks for no extra details; only whether the lookup throws
            // NameNotFoundException matters.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
