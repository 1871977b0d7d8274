/*
 * Gathers every non-system app item from all lists of the shared data, the dock at index 0
 * included, sorts them by name and shows them with AllAppsAdapter. The rows are the same objects
 * as in the data, so changes made through the list need no copying back; onPause saves the whole
 * data and refreshes home.
 */
package com.talterio.ui.activities.hideapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.PageDataManager;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.ui.adapters.AllAppsAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Chooses the hidden apps. The rows are the app items of the page data themselves, so the locked
 * flag AllAppsAdapter toggles is the one the home pages and the hidden folder read. System items
 * are left out, since PageDataManager.collectConstantApps never gathers them.
 */
public class HideAppsListActivity extends AppCompatActivity {

    /**
     * The application's own list, kept so that onPause saves the same instance the rows belong to.
     */
    private ArrayList<ArrayList<AppGroup>> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hide_apps_list);

        data = ((MyApplication) getApplication()).getData();
        ArrayList<AppItem> apps = new ArrayList<>();
        for (ArrayList<AppGroup> page : data) {
            // loadAll gives a null page for a missing page key.
            if (page != null) {
                for (AppGroup group : page) {
                    // A group whose items list is null adds nothing.
                    if (group.items != null) {
                        for (AppItem item : group.items) {
                            if (!item.system) {
                                apps.add(item);
                            }
                        }
                    }
                }
            }
        }
        // Only this list of references is reordered; the pages keep their own order.
        Collections.sort(apps, AppItem.mNameComparator);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.hide_apps_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new AllAppsAdapter(apps));
    }

    /**
     * Saves the pages and, when the home screen exists, redraws it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        PageDataManager.saveAndRefreshAt(null, data);
    }
}
