/*
 * Shows the served offers followed by the installed launcher apps, sorted by name, in one
 * RecyclerView, and handles the adapter's clicks. Offer rows open the offer, app rows launch the
 * app, and a delete request starts an uninstall while remembering the package and row. When the
 * uninstall screen returns, the row and the app's cells on the home pages are removed only if the
 * package no longer has a launch intent. The home screen is then refreshed.
 */
package com.talterio.ui.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.datamanager.AdManager.AdCategory;
import com.talterio.helpers.datamanager.AdManager.AdPlacement;
import com.talterio.helpers.datamanager.ads.AdOffer;
import com.talterio.model.AppItem;
import com.talterio.ui.adapters.AppListAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The installed launcher apps in one list, opened by the "All Apps" cell. The served offers come
 * first, one per row at positions 0-3, so the slot AppListAdapter reports (position % 4) is the
 * offer's index.
 */
public class AllAppsActivity extends AppCompatActivity implements AppListAdapter.AppActionListener {

    private ArrayList<AppItem> apps = new ArrayList<>();
    /**
     * In the same order as the first rows of apps, so an index into it matches a row position.
     */
    private ArrayList<AdOffer> ads;
    private AppListAdapter adapter;
    /**
     * Set by a delete request and cleared when the uninstall result comes back; pendingPosition is
     * the adapter row to drop.
     */
    private String pendingPackage;
    private int pendingPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_apps);

        ads = AdManager.getAdsForPlacement(this, AdPlacement.ALL_APP_ACTIVITY, AdCategory.GENERAL);
        for (AdOffer ad : ads) {
            // Offers become list items so that they share the adapter with the real apps.
            apps.add(new AppItem(ad.getTitle(), ad.getImageUrl(), ad.getPackageName()));
        }

        PackageManager pm = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ArrayList<AppItem> installed = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            installed.add(PageDataManager.createAppItem(info, pm));
        }
        // Only the installed apps are sorted; the offers stay first, in the order they were
        // served.
        Collections.sort(installed, AppItem.mNameComparator);
        apps.addAll(installed);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.all_apps_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppListAdapter(apps, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSlotClick(int slot) {
        // The slot is used directly as the index into ads.
        AdOffer.openAd(this, ads.get(slot), AdPlacement.ALL_APP_ACTIVITY);
    }

    @Override
    public void onAppClick(String packageName) {
        startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
    }

    @Override
    public void onAppDeleteRequested(String packageName, int position) {
        pendingPackage = packageName;
        pendingPosition = position;
        // The outcome arrives later in onActivityResult; nothing is removed here.
        PageDataManager.uninstallPackage(this, packageName);
    }

    /**
     * The uninstall screen answers under MainActivity.REQUEST_UNINSTALL. While
     * MainActivity.sPendingRemoval is set the package receiver leaves the pages alone, so the app
     * is taken off them here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != MainActivity.REQUEST_UNINSTALL || pendingPackage == null) {
            return;
        }
        // Cleared even when the app is still installed, so the package receiver handles the pages
        // again.
        MainActivity.sPendingRemoval = false;
        // A launch intent that is still present means the uninstall did not happen, so nothing is
        // removed.
        if (!PageDataManager.hasLaunchIntent(getPackageManager(), pendingPackage)) {
            // Removes by the row index recorded at request time, which holds only while the list
            // is not changed during the uninstall screen.
            apps.remove(pendingPosition);
            adapter.notifyItemRemoved(pendingPosition);

            MyApplication app = (MyApplication) getApplication();
            PageDataManager.removePackage(pendingPackage, app.getData());
            MainActivity mainActivity = app.getMainActivity();
            // The runnable rebuilds the pager itself when a page went with the app.
            if (mainActivity != null) {
                // Called directly, since onActivityResult already runs on the UI thread.
                mainActivity.mUpdateUiRunnable.run();
            }
        }
        // Cleared in every outcome, so a later result without a new request returns early.
        pendingPackage = null;
    }
}
