/*
 * Exercises the settings screen through its list rows. preference looks a preference up by the
 * string behind a key resource, and click finds that preference's row in the list adapter by
 * identity, performs the item click and idles 300 ms. The first test walks from home into
 * settings, changes switches and the apps grid, returns home to see the effects, then starts fresh
 * activities to read the saved values back. Other tests cover an out-of-range saved grid, the
 * scroll effect picker and the badges switch. SetScrollingActivity.selectedEffect is static and
 * shared across tests, so tearDown puts it back to 0.
 */
package com.talterio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.services.NotificationToggleService;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.settings.SetScrollingActivity;
import com.talterio.ui.activities.settings.SettingsActivity;
import com.talterio.services.AccessibilityEnableScreenService;
import com.talterio.ui.customviews.CustomCheckBoxPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** The switches and the defaults the code reads them with. */
    private static final Object[][] SWITCHES = {{R.string.key_g1, true}, {R.string.key_g2, false},
            {R.string.key_g3, true}, {R.string.key_show_app_recom, true}, {R.string.key_use_passcode, true},
            {R.string.key_badges, false}, {R.string.key_notif, true}, {R.string.key_smart, true},
            {R.string.key_calendar, false}, {R.string.key_lock, false}};

    @After
    public void tearDown() {
        SetScrollingActivity.selectedEffect = 0;
    }

    @Test
    public void changedSettingsShowOnHomeAndSurviveARestart() throws Exception {
        ActivityController<MainActivity> homeController = TestApps.firstRun();
        MainActivity home = homeController.get();
        // The home cell labelled Be Settings opens settings; its start intent is reused for every
        // later SettingsActivity start.
        TestApps.tap(TestApps.cell(home, "Be Settings"));
        Intent open = shadowOf(home).getNextStartedActivity();
        // Home is paused and stopped as Android does when another activity covers it, so it can be
        // restarted later.
        homeController.pause().stop();
        ActivityController<SettingsActivity> controller = TestApps.start(SettingsActivity.class, open);
        SettingsActivity settings = controller.get();
        for (Object[] entry : SWITCHES) {
            CheckBoxPreference box = (CheckBoxPreference) preference(settings, (Integer) entry[0]);
            assertEquals(box.getKey(), entry[1], box.isChecked());
        }
        // findViewById returns the first checkbox in the list, which must be the custom widget.
        assertTrue(settings.getListView().findViewById(android.R.id.checkbox) instanceof CustomCheckBoxPrefs);

        // Calendar defaults to off, so this click turns it on.
        click(settings, preference(settings, R.string.key_calendar));
        // The ActivityManager shadow reports the toggle service as running, so switching
        // notifications off asks to stop it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(settings, NotificationToggleService.class);
        shadowOf(settings.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        // The notification switch defaults to on, so this click turns it off.
        click(settings, preference(settings, R.string.key_notif));
        assertEquals(NotificationToggleService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // The grid changes the pages under home, which redraws them when settings closes.
        int columns = ScreenParams.getColumns();
        click(settings, preference(settings, R.string.key_apps_grid));
        ListView grids = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The label of entry 0 is read before it is clicked.
        String label = grids.getAdapter().getItem(0).toString();
        grids.performItemClick(null, 0, 0);
        // Runs the dialog's click handling and the save queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The entry names the grid it selects, columns by rows.
        assertEquals(ScreenParams.getColumns() + " × " + ScreenParams.getCellCount() / ScreenParams.getColumns(), label);
        // Leaves settings in Android's order: the top activity pauses, home restarts and resumes,
        // then settings stops and is destroyed; the 500 ms idle lets home redraw.
        controller.pause();
        homeController.restart().resume();
        controller.stop().destroy();
        TestApps.idle(500);

        View calendar = TestApps.cell(home, "Calendar");
        // The calendar cell must show today's short weekday name in the default locale, as the
        // SimpleDateFormat pattern "E" gives it.
        assertEquals(new SimpleDateFormat("E", Locale.getDefault()).format(new Date()),
                ((TextView) calendar.findViewById(R.id.item_app_month)).getText().toString());
        // The cell's parent RecyclerView is the grid whose layout must now span the new column
        // count.
        RecyclerView builtIns = (RecyclerView) calendar.getParent();
        assertTrue(columns != ScreenParams.getColumns());
        assertEquals(ScreenParams.getColumns(), ((GridLayoutManager) builtIns.getLayoutManager()).getSpanCount());
        // After the change the adjusted item width must equal the plain item width.
        assertEquals(ScreenParams.getItemWidthPx(), ScreenParams.getAdjustedItemWidthPx());

        // A restart reads them back: the grid as the int ScreenParams reads.
        assertEquals(0, PreferenceUtils.getIntResource(R.string.key_apps_grid, -1));
        // A brand-new MainActivity must lay out with the saved column count too.
        builtIns = (RecyclerView) TestApps.cell(TestApps.start(MainActivity.class, null).get(), "Calendar").getParent();
        assertEquals(ScreenParams.getColumns(), ((GridLayoutManager) builtIns.getLayoutManager()).getSpanCount());
        settings = TestApps.start(SettingsActivity.class, open).get();
        assertTrue(((CheckBoxPreference) preference(settings, R.string.key_calendar)).isChecked());
        assertTrue(!((CheckBoxPreference) preference(settings, R.string.key_notif)).isChecked());
        // The list preference shows the saved int as the string "0".
        assertEquals("0", ((ListPreference) preference(settings, R.string.key_apps_grid)).getValue());
    }

    @Test
    public void aSavedGridOutsideTheListLeavesTheDefaultGrid() throws Exception {
        TestApps.firstRun();
        int columns = ScreenParams.getColumns();
        // Saves getPositionCount() as the grid index, a value the assertions expect no grid entry
        // to match.
        PreferenceUtils.putResourceValue(R.string.key_apps_grid, ScreenParams.getPositionCount());
        TestApps.start(MainActivity.class, null);
        // Home keeps the column count it had before the save.
        assertEquals(columns, ScreenParams.getColumns());
        SettingsActivity settings = TestApps.start(SettingsActivity.class, null).get();
        // No entry value matches, so the list preference holds no value.
        assertNull(((ListPreference) preference(settings, R.string.key_apps_grid)).getValue());
    }

    @Test
    public void theScrollEffectScreenMarksTheTappedEffectAndKeepsIt() throws Exception {
        TestApps.firstRun();
        SettingsActivity settings = TestApps.start(SettingsActivity.class, null).get();
        ListAdapter entries = settings.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches the scroll effect row by its title; the loop goes on after a match, so any
            // other row with the same title would be clicked too.
            if (settings.getString(R.string.settings_scroll_effect).equals(
                    String.valueOf(((Preference) entries.getItem(i)).getTitle()))) {
                click(settings, (Preference) entries.getItem(i));
            }
        }
        Intent open = shadowOf(settings).getNextStartedActivity();
        RecyclerView list = TestApps.start(SetScrollingActivity.class, open).get()
                .findViewById(R.id.scroll_effect_recycler_view);
        // Effect 0 is marked on first open.
        assertEquals("0", marks(list));
        // Rows scrolled into view reuse the marked row's view without its mark (no view cache, so
        // the view goes to the pool at once, as after a longer scroll).
        list.setItemViewCacheSize(0);
        // The height of three rows, taken from the first child, scrolls row 0 off screen.
        int rows = 3 * list.getChildAt(0).getHeight();
        list.scrollBy(0, rows);
        // The empty string means no visible row carries the mark once row 0 is off screen.
        assertEquals("", marks(list));
        // Back at the top, child 2 is adapter position 2.
        list.scrollBy(0, -rows);
        list.getChildAt(2).performClick();
        TestApps.idle(500);
        // The tap must set the static field and also save the preference.
        assertEquals(2, SetScrollingActivity.selectedEffect);
        assertEquals(2, PreferenceUtils.getIntResource(R.string.key_scroll_effect, 0));
        // A new screen reads the saved choice back and marks row 2.
        list = TestApps.start(SetScrollingActivity.class, open).get().findViewById(R.id.scroll_effect_recycler_view);
        assertEquals("2", marks(list));

        // The chosen effect's row is off screen, so no row was bound as chosen.
        SetScrollingActivity.selectedEffect = 9;
        list = TestApps.start(SetScrollingActivity.class, open).get().findViewById(R.id.scroll_effect_recycler_view);
        list.getChildAt(1).performClick();
        TestApps.idle(500);
        assertEquals(1, SetScrollingActivity.selectedEffect);
        // The string must be exactly "1": any other visible marked row would add its position to
        // it.
        assertEquals("1", marks(list));
    }

    /** The positions of the rows shown with the check mark. */
    private static String marks(RecyclerView list) {
        StringBuilder marked = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.findViewById(R.id.item_icon_vi).getVisibility() == View.VISIBLE) {
                // Positions are appended with no separator, so "02" would mean rows 0 and 2.
                marked.append(list.getChildAdapterPosition(row));
            }
        }
        return marked.toString();
    }

    @Test
    public void switchingBadgesOnSendsTheUserToTheAccessibilitySettingsWithTheBanner() {
        SettingsActivity settings = TestApps.start(SettingsActivity.class, null).get();
        click(settings, preference(settings, R.string.key_badges));
        // The badges switch is saved as on even though the user is sent to the accessibility
        // settings.
        assertTrue(PreferenceUtils.getBooleanResource(R.string.key_badges, false));
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(settings).getNextStartedActivity().getAction());
        Intent service = shadowOf(settings).getNextStartedService();
        // Started services are queued; this skips the others until the banner service is found, or
        // the queue runs out and leaves null.
        while (service != null && !service.getComponent().getClassName().equals(
                AccessibilityEnableScreenService.class.getName())) {
            service = shadowOf(settings).getNextStartedService();
        }
        assertNotNull("the banner service starts", service);
    }

    private static Preference preference(SettingsActivity settings, int key) {
        // findPreference gives null when no preference has that key.
        return settings.findPreference(settings.getString(key));
    }

    /** Taps the preference's row. */
    private static void click(SettingsActivity settings, Preference preference) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        // The adapter holds one item per row, so index i is the row position that performItemClick
        // needs.
        for (int i = 0; i < adapter.getCount(); i++) {
            // Identity comparison: the row must hold this very preference object.
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                TestApps.idle(300);
                return;
            }
        }
        // Reached only when no row of the top-level list holds the preference.
        throw new AssertionError("no row " + preference.getKey());
    }
}
