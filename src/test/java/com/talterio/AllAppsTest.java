/*
 * Runs the all-apps screen from end to end under Robolectric. It opens the screen from the home
 * grid's All Apps cell and checks that six installed apps appear as direct rows of its list. It
 * then follows a row tap, both outcomes of an uninstall and the app-details entry of the
 * long-press menu. The menuItem helper opens that menu and picks an entry by index. The uninstall
 * checks read both the list's adapter and the application's shared page data.
 */
package com.talterio;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.ui.activities.AllAppsActivity;
import com.talterio.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllAppsTest {
    @Test
    public void allAppsListsLaunchesUninstallsAndOpensAppDetails() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        TestApps.tap(TestApps.cell(home, "All Apps"));
        // The activity is built from the intent home actually started, so the test also covers
        // what home sends.
        AllAppsActivity allApps = TestApps.start(AllAppsActivity.class,
                shadowOf(home).getNextStartedActivity()).get();
        RecyclerView list = allApps.findViewById(R.id.all_apps_recycler_view);
        for (String label : new String[]{"Candy Crush", "Notes", "Puzzle", "Skype", "Unknown", "WhatsApp"}) {
            // Being a direct child of the list means each label is a row of its own, not text
            // nested inside another row.
            assertEquals(list, TestApps.cell(allApps, label).getParent());
        }

        TestApps.tap(TestApps.cell(allApps, "Notes"));
        assertEquals("com.example.notes", shadowOf(allApps).getNextStartedActivity().getComponent().getPackageName());

        // No offer is served: app rows only.
        int rows = list.getAdapter().getItemCount();
        // rows is read once here and is the baseline for both uninstall passes below.
        for (int i = 0; i < rows; i++) {
            assertEquals(2, list.getAdapter().getItemViewType(i));
        }

        // A cancelled uninstall keeps the row; a done one takes it off the list and the pages.
        for (boolean done : new boolean[]{false, true}) {
            menuItem(TestApps.cell(allApps, "Skype"), 0);
            Intent uninstall = shadowOf(allApps).getNextStartedActivity();
            assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
            assertEquals("package:com.skype.raider", uninstall.getDataString());
            if (done) {
                // Only the completed pass deletes the package, before the result arrives, as the
                // system would have done by then.
                shadowOf(allApps.getPackageManager()).deletePackage("com.skype.raider");
            }
            shadowOf(allApps).receiveResult(uninstall, done ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            TestApps.idle(500);
            // With rows at 6, the cancelled pass expects 6 and the completed one 5.
            assertEquals(done ? rows - 1 : rows, list.getAdapter().getItemCount());
            assertEquals(done, TestApps.cells(allApps, "Skype").isEmpty());
        }
        assertNotNull(TestApps.groupOf(((MyApplication) allApps.getApplication()).getData(), "com.whatsapp"));
        assertNull(TestApps.groupOf(((MyApplication) allApps.getApplication()).getData(), "com.skype.raider"));

        menuItem(TestApps.cell(allApps, "WhatsApp"), 1);
        // Read from the application's queue of started activities, not the activity's, since that
        // is where this intent lands.
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.whatsapp", details.getDataString());
    }

    /** Long-presses the row and picks an item of its menu (menu/pop_up_menu). */
    private static void menuItem(View row, int index) {
        // performLongClick is true only when a long-click listener consumed the press, so a row
        // without a menu fails here.
        assertTrue(row.performLongClick());
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = TestApps.find(popup.getContentView(), ListView.class);
        items.performItemClick(items.getChildAt(index), index, items.getItemIdAtPosition(index));
        TestApps.idle(300);
    }

}
