/*
 * Checks the home screen that a first run through TestApps builds. A second launch skips the
 * loading screen, and the pager and indicators follow the application's page data. The dock holds
 * four fixed cells, and the built-in cells start the expected intents or screens. Each tap is read
 * back by popping one intent from the activity's shadow. Work that finishes off the main thread,
 * such as the launch-count save and the booster label, is awaited by polling with short sleeps and
 * idle periods.
 */
package com.talterio;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.ui.activities.AllAppsActivity;
import com.talterio.ui.activities.LoadingActivity;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.settings.SettingsActivity;
import com.talterio.ui.customviews.recyclerview.ToggleableItemAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * After a first run LoadingActivity only forwards: its intent resolves to MainActivity, it
     * finishes, and its go button is never inflated.
     */
    @Test
    public void aSecondStartGoesStraightHome() throws Exception {
        TestApps.firstRun();
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, TestApps.launcherIntent())
                .setup().get();
        Intent home = shadowOf(loading).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        ResolveInfo target = loading.getPackageManager().resolveActivity(home, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        assertTrue(loading.isFinishing());
        assertNull(loading.findViewById(R.id.initBtnGo));
    }

    @Test
    public void homeShowsTheDockTheBuiltInsAndTheNamedFolders() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        ArrayList<ArrayList<AppGroup>> data = ((MyApplication) home.getApplication()).getData();
        // The pager and its indicators have one entry fewer than the application's data: with four
        // group lists there are three pages and three indicators.
        assertEquals(data.size() - 1, home.getViewPager().getAdapter().getCount());
        assertEquals(data.size() - 1, home.mIndicators.size());
        RecyclerView dock = home.findViewById(R.id.bottomRecyclerView);
        assertEquals(4, dock.getAdapter().getItemCount());
        for (String label : new String[]{"Phone", "Mail", "Browser", "Camera"}) {
            // Each dock label's view must be a direct child of the dock's RecyclerView.
            assertEquals(dock, TestApps.cell(home, label).getParent());
        }
        // The built-ins grid is reached through Calendar's parent and must use the screen's column
        // count and the toggleable animator.
        RecyclerView builtIns = (RecyclerView) TestApps.cell(home, "Calendar").getParent();
        assertEquals(ScreenParams.getColumns(), ((GridLayoutManager) builtIns.getLayoutManager()).getSpanCount());
        assertTrue(builtIns.getItemAnimator() instanceof ToggleableItemAnimator);
        for (String label : new String[]{"Messages", "Photos", "Clock", "Maps", "Booster", "Be Settings",
                "Hide Apps", "All Apps"}) {
            TestApps.cell(home, label);
        }

        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        View social = TestApps.cell(home, "Social");
        // Folder cells such as Social and Games carry view type 3 under the tagItemViewType key.
        assertEquals(3, social.getTag(R.string.tagItemViewType));
        assertEquals(3, TestApps.cell(home, "Games").getTag(R.string.tagItemViewType));
    }

    /**
     * Tapping Notes must launch its package. After the pause, the stored pages are polled up to
     * 100 times, 20 ms apart, until Notes shows a non-zero count, which must then be exactly one.
     */
    @Test
    public void tappingAnAppLaunchesItAndItsLaunchCountIsSaved() throws Exception {
        ActivityController<MainActivity> controller = TestApps.firstRun();
        MainActivity home = controller.get();
        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        TestApps.tap(TestApps.cell(home, "Notes"));
        Intent launched = shadowOf(home).getNextStartedActivity();
        assertEquals("com.example.notes", launched.getComponent().getPackageName());

        controller.pause();
        AppItem notes = null;
        for (int i = 0; i < 100 && (notes == null || notes.launchCount == 0); i++) {
            Thread.sleep(20);
            notes = TestApps.itemOf(PageDataManager.loadAll(), "com.example.notes");
        }
        assertEquals(1, notes.launchCount);
    }

    /**
     * Every tap must start something. tapAndGet asserts that and pops the intent, so each check
     * sees only its own cell's intent.
     */
    @Test
    public void builtInCellsOpenTheirIntentsAndScreens() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        assertEquals(Intent.ACTION_DIAL, tapAndGet(home, "Phone").getAction());
        assertTrue(tapAndGet(home, "Mail").hasCategory(Intent.CATEGORY_APP_EMAIL));
        assertTrue(tapAndGet(home, "Browser").hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, tapAndGet(home, "Camera").getAction());
        assertEquals("content://com.android.calendar/time", tapAndGet(home, "Calendar").getDataString());
        // Photos goes through a chooser, and the wrapped intent carries the internal images URI.
        Intent photos = tapAndGet(home, "Photos");
        assertEquals(Intent.ACTION_CHOOSER, photos.getAction());
        assertEquals("content://media/internal/images/media",
                ((Intent) photos.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals(AlarmClock.ACTION_SET_ALARM, tapAndGet(home, "Clock").getAction());
        assertEquals("geo:0,0", tapAndGet(home, "Maps").getDataString());
        assertTrue(tapAndGet(home, "Messages").hasCategory(Intent.CATEGORY_APP_MESSAGING));
        assertEquals(AllAppsActivity.class.getName(), tapAndGet(home, "All Apps").getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tapAndGet(home, "Be Settings").getComponent().getClassName());
        // Hide Apps may start either the intro or the pass code screen, so only the package
        // segment is checked.
        assertTrue(tapAndGet(home, "Hide Apps").getComponent().getClassName().contains(".hideapps."));
    }

    /**
     * Calendar shows today's day and short month in the default locale. After a tap, Booster's
     * label is sampled 50 times about 110 ms apart, and at least one reading must contain MB.
     * Shuffle sets its icon level to 1, plays its animation and starts nothing; with no active
     * network it shows the no-internet toast.
     */
    @Test
    public void calendarBoosterAndShuffleCellsDoTheirJobs() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        View calendar = TestApps.cell(home, "Calendar");
        Date today = new Date();
        assertEquals(new SimpleDateFormat("dd", Locale.getDefault()).format(today),
                ((TextView) calendar.findViewById(R.id.item_app_day)).getText().toString());
        assertEquals(new SimpleDateFormat("MMM", Locale.getDefault()).format(today),
                ((TextView) calendar.findViewById(R.id.item_app_month)).getText().toString());

        TextView boosterLabel = TestApps.cell(home, "Booster").findViewById(R.id.item_app_label);
        TestApps.tap((View) boosterLabel.getParent());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            TestApps.idle(100);
            labels.add(boosterLabel.getText().toString());
        }
        // The samples are the failure message, so a failing run shows what the label read.
        assertTrue(labels.toString(), labels.stream().anyMatch(label -> label.contains("MB")));

        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        View shuffle = TestApps.cell(home, "Shuffle");
        TestApps.tap(shuffle);
        // Level 1 on the icon's drawable selects the animation checked below.
        assertEquals(1, ((ImageView) shuffle.findViewById(R.id.item_app_icon)).getDrawable().getLevel());
        // 2.5 s of idle lets the animation run to its end before its frame is read.
        TestApps.idle(2500);
        assertNull("no offer is served", shadowOf(home).getNextStartedActivity());
        // The animation has played once and ends on the still icon.
        AnimationDrawable spin = (AnimationDrawable) ((ImageView) shuffle.findViewById(R.id.item_app_icon)).getDrawable().getCurrent();
        assertEquals(R.drawable.ic_shuffle, shadowOf(spin.getCurrent()).getCreatedFromResId());

        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        // With no active network info, the next tap must stop at the toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestApps.tap(shuffle);
        assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Pops the started intent so the next tap starts from an empty queue.
     */
    private static Intent tapAndGet(MainActivity home, String label) {
        TestApps.tap(TestApps.cell(home, label));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertNotEquals(null, intent);
        return intent;
    }

}
