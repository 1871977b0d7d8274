/*
 * Drives the hidden-apps feature under Robolectric, from the home's Hide Apps cell and a
 * two-finger upward swipe to the intro or pass code screen, then through choosing, confirming and
 * checking a code, marking apps in the list screen, and opening and launching them from the home's
 * hidden folder. Each test starts from TestApps.firstRun() and passes intents between activities
 * by hand. It pops what one activity started from its shadow and hands that to the next
 * controller. The folder views and MainActivity keep static flags that outlive one activity, so
 * they are reset around every test. Saves finish off the main thread, so leave polls stored pages
 * for the expected lock state.
 */
package com.talterio;

import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.PassCodeChecker;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.hideapps.HideAppsIntroActivity;
import com.talterio.ui.activities.hideapps.HideAppsListActivity;
import com.talterio.ui.activities.hideapps.PassCodeActivity;
import com.talterio.ui.customviews.EnlargeFolderView;
import com.talterio.ui.customviews.HideAppsFolderView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HideAppsTest {
    /**
     * Runs both before and after each test because these static fields outlive the per-test
     * application. A folder left open, or edit mode left on, by one test would change what taps do
     * in the next. The values set are the starting state every test assumes: no folder open or
     * enlarged, the hidden folder locked and edit mode off.
     */
    @Before
    @After
    public void resetStatics() {
        HideAppsFolderView.isHideFolderOpen = false;
        HideAppsFolderView.isPasscodeLocked = true;
        EnlargeFolderView.isFolderEnlarged = false;
        MainActivity.sEditMode = false;
    }

    /**
     * On a first run with no code saved, both the Hide Apps cell and a two-finger swipe start the
     * intro. Once the validation preference is set, or a code is saved, the cell and the swipe
     * lead to the pass code screen instead.
     */
    @Test
    public void theCellAndTheGestureShowTheIntroOnlyWhileItIsDue() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        assertEquals(HideAppsIntroActivity.class.getName(), tapHideApps(home).getComponent().getClassName());
        assertEquals(HideAppsIntroActivity.class.getName(), swipeUp(home, 2).getComponent().getClassName());
        swipeUp(home, 1);
        assertNull("one finger does not open it", shadowOf(home).getNextStartedActivity());

        // The intro is built on its own rather than from the home's intent; only the screen its
        // button starts is checked.
        HideAppsIntroActivity intro = Robolectric.buildActivity(HideAppsIntroActivity.class).setup().get();
        intro.findViewById(R.id.hide_apps_intro_button).performClick();
        assertEquals(PassCodeActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        // The validation key alone is enough to skip the intro; it is cleared again so that the
        // following checks rest on the saved code alone.
        PreferenceUtils.putResourceValue(R.string.validatehideappskey, true);
        assertEquals(PassCodeActivity.class.getName(), tapHideApps(home).getComponent().getClassName());
        PreferenceUtils.putResourceValue(R.string.validatehideappskey, false);
        PassCodeChecker.savePassCode(home, "1234");
        assertEquals(PassCodeActivity.class.getName(), tapHideApps(home).getComponent().getClassName());
        assertEquals(PassCodeActivity.class.getName(), swipeUp(home, 2).getComponent().getClassName());
    }

    /**
     * The first screen, with no code saved, asks for a choice and then a confirmation; matching
     * entries finish it and its intent opens the hidden folder on home. A second screen, now
     * facing a saved code, refuses a wrong entry with both message and toast while staying open,
     * then accepts the right one. With the passcode switch off, a third screen finishes at once.
     */
    @Test
    public void aCodeIsChosenThenAskedForAndAWrongOneIsRefused() throws Exception {
        ActivityController<MainActivity> controller = TestApps.firstRun();
        PassCodeActivity choose = Robolectric.buildActivity(PassCodeActivity.class).setup().get();
        assertEquals(choose.getString(R.string.pass_code_choose), message(choose));
        enter(choose, "1234");
        assertEquals(choose.getString(R.string.pass_code_confirm), message(choose));
        enter(choose, "1234");
        assertTrue(choose.isFinishing());
        openOnHome(controller, shadowOf(choose).getNextStartedActivity());
        assertTrue(HideAppsFolderView.isHideFolderOpen);
        // Leaves the home with no folder open; the idle lets the closing run out before the next
        // screen is built.
        controller.get().closeOpenFolder();
        TestApps.idle(500);

        // Built after the confirmed choice saved "1234", so this screen starts in the enter-code
        // state.
        PassCodeActivity ask = Robolectric.buildActivity(PassCodeActivity.class).setup().get();
        assertEquals(ask.getString(R.string.pass_code_enter), message(ask));
        enter(ask, "9999");
        assertEquals(ask.getString(R.string.pass_code_wrong), message(ask));
        assertEquals(ask.getString(R.string.pass_code_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(ask.isFinishing());
        assertNull(shadowOf(ask).getNextStartedActivity());
        enter(ask, "1234");
        assertTrue(shadowOf(ask).getNextStartedActivity().getBooleanExtra(MainActivity.EXTRA_OPEN_HIDDEN_APPS, false));

        // With the switch off the prompt is skipped entirely: the screen finishes during setup and
        // still asks home for the hidden folder.
        PreferenceUtils.putResourceValue(R.string.key_use_passcode, false);
        PassCodeActivity unlocked = Robolectric.buildActivity(PassCodeActivity.class).setup().get();
        assertTrue(unlocked.isFinishing());
        assertTrue(shadowOf(unlocked).getNextStartedActivity().getBooleanExtra(MainActivity.EXTRA_OPEN_HIDDEN_APPS, false));
    }

    /**
     * Hides two apps through the list and checks that they leave the home page and the Social
     * folder and appear in the hidden grid. They launch from the grid unless their launcher
     * activity is gone. Showing one again puts it back in its folder. After a restart that reloads
     * the pages, the one still hidden stays off the page and keeps its locked flag.
     */
    @Test
    public void hiddenAppsLeaveTheHomePagesAndShowInTheHiddenFolder() throws Exception {
        ActivityController<MainActivity> controller = TestApps.firstRun();
        MainActivity home = controller.get();
        // A saved code plus a correct entry yields the intent that opens the hidden folder, and
        // openList needs that open folder for its add/remove button.
        PassCodeChecker.savePassCode(home, "1234");
        PassCodeActivity ask = Robolectric.buildActivity(PassCodeActivity.class).setup().get();
        enter(ask, "1234");
        openOnHome(controller, shadowOf(ask).getNextStartedActivity());

        // Each tapRow flips one row; leave polls only for Notes, and the second app's state is
        // checked afterwards through the Social folder and the hidden grid.
        ActivityController<HideAppsListActivity> list = openList(home);
        tapRow(list.get(), "Notes");
        tapRow(list.get(), "WhatsApp");
        leave(list, "com.example.notes", true);
        // Notes sits on the second page of the first-run layout, so the pager is moved there
        // before looking for it.
        home.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        assertTrue(TestApps.cells(home, "Notes").isEmpty());
        // Inside the open Social folder the hidden app must be absent, while finding the folder's
        // other app by label shows the folder still opens with its remaining content.
        TestApps.tap(TestApps.cell(home, "Social"));
        assertTrue(TestApps.cells(home, "WhatsApp").isEmpty());
        TestApps.cell(home, "Skype");
        home.closeOpenFolder();
        TestApps.idle(500);

        // An intent carrying only the extra is enough for the running home to open the hidden
        // folder again.
        openOnHome(controller, new Intent().putExtra(MainActivity.EXTRA_OPEN_HIDDEN_APPS, true));
        RecyclerView hidden = home.findViewById(R.id.hidden_recycler_view);
        // The hidden grid lays out three columns and holds exactly the two apps hidden above.
        assertEquals(3, ((GridLayoutManager) hidden.getLayoutManager()).getSpanCount());
        assertEquals(2, hidden.getAdapter().getItemCount());
        TestApps.cell(home, "WhatsApp");
        TestApps.tap(TestApps.cell(home, "Notes"));
        assertEquals("com.example.notes", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        // A hidden app that lost its launcher entry starts nothing.
        shadowOf(home.getPackageManager()).removeActivity(new ComponentName("com.whatsapp", "com.whatsapp.Main"));
        // The tap must not throw and must leave the started-activity queue empty.
        TestApps.tap(TestApps.cell(home, "WhatsApp"));
        assertNull(shadowOf(home).getNextStartedActivity());
        // Reinstalled so its row exists in the list and it can be shown again.
        TestApps.install("com.whatsapp", "WhatsApp");

        // Tapping the same row a second time unhides it, so leave now waits for its locked flag to
        // turn false.
        list = openList(home);
        tapRow(list.get(), "WhatsApp");
        leave(list, "com.whatsapp", false);
        // The app shown again is back inside the Social folder.
        TestApps.tap(TestApps.cell(home, "Social"));
        TestApps.cell(home, "WhatsApp");
        home.closeOpenFolder();
        TestApps.idle(500);

        // A restart: the pages come back from what was saved.
        controller.pause().stop().destroy();
        // Nulling the application's data field makes the restarted home rebuild its pages from
        // storage instead of reusing the copy in memory.
        ReflectionHelpers.setField(home.getApplication(), "data", null);
        MainActivity restarted = TestApps.start(MainActivity.class, new Intent(home, MainActivity.class)).get();
        restarted.getViewPager().setCurrentItem(1);
        TestApps.idle(500);
        assertTrue(TestApps.cells(restarted, "Notes").isEmpty());
        // collectConstantApps over the reloaded pages gives one item, and Notes still carries
        // locked, so the hide survived the save and the reload.
        assertEquals(1, PageDataManager.collectConstantApps(PageDataManager.loadAll()).items.size());
        assertTrue(TestApps.itemOf(PageDataManager.loadAll(), "com.example.notes").locked);
    }

    /**
     * With the passcode switch saved off, the hidden folder's lock button shows the open icon.
     * Each click flips the saved switch, shows the matching toast and swaps the icon. The opposite
     * defaults in the two reads make sure the value is really stored.
     */
    @Test
    public void theLockButtonFollowsTheSavedSwitch() throws Exception {
        ActivityController<MainActivity> controller = TestApps.firstRun();
        PreferenceUtils.putResourceValue(R.string.key_use_passcode, false);
        openOnHome(controller, new Intent().putExtra(MainActivity.EXTRA_OPEN_HIDDEN_APPS, true));
        ImageButton lock = controller.get().findViewById(R.id.lock_unlock_hidden_apps);
        assertEquals(R.drawable.btn_lock_open_hide_app, shadowOf(lock.getDrawable()).getCreatedFromResId());
        lock.performClick();
        assertTrue(PreferenceUtils.getBooleanResource(R.string.key_use_passcode, false));
        assertEquals(lock.getContext().getString(R.string.folderLock), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_lock_close_hide_app, shadowOf(lock.getDrawable()).getCreatedFromResId());
        lock.performClick();
        assertFalse(PreferenceUtils.getBooleanResource(R.string.key_use_passcode, true));
        assertEquals(lock.getContext().getString(R.string.folderUnlock), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Taps the Hide Apps cell and pops the next activity the home started, or null.
     */
    private static Intent tapHideApps(MainActivity home) {
        TestApps.tap(TestApps.cell(home, "Hide Apps"));
        return shadowOf(home).getNextStartedActivity();
    }

    /** A swipe up the pager with this many fingers. */
    private static Intent swipeUp(MainActivity home, int fingers) {
        View pager = home.getViewPager();
        long t = SystemClock.uptimeMillis();
        // The gesture runs at a quarter of the pager's width, 5 px above its bottom edge.
        float x = pager.getWidth() / 4f;
        float from = pager.getHeight() - 5;
        pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, 1, x, from));
        if (fingers > 1) {
            // Pointer index 1 is packed into the action's index bits, which is how the platform
            // encodes a second finger going down.
            pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN
                    | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers, x, from));
        }
        for (int i = 1; i <= 10; i++) {
            // Step i moves from the start toward y 5. With a 1000 px pager, from is 995, the fifth
            // step lands at 995 - 990*5/10 = 500 and the tenth at 5.
            pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, fingers, x, from - (from - 5) * i / 10));
        }
        // The gesture ends at y 5, the point the last move reached.
        pager.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, 1, x, 5));
        // Idling runs what the gesture posted to the main looper before the started activity is
        // read.
        TestApps.idle(100);
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Builds an event whose pointers have ids 0 to n-1 and stand side by side at the same y, each
     * 50 px right of the last. All of them share the gesture's down time and take the current time
     * as event time.
     */
    private static MotionEvent touch(long downTime, int action, int pointers, float x, float y) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 50 * i;
            coords[i].y = y;
        }
        // The trailing arguments give no meta or button state, unit x and y precision, device id
        // 0, no edge flags, source 0 and flags 0.
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, pointers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Reads the prompt that the screen switches between choose, confirm, enter and wrong.
     */
    private static String message(PassCodeActivity activity) {
        return ((TextView) activity.findViewById(R.id.pass_code_message)).getText().toString();
    }

    /**
     * Types the whole code at once and presses the button, so each call is one attempt.
     */
    private static void enter(PassCodeActivity activity, String code) {
        ((EditText) activity.findViewById(R.id.pass_code_edit)).setText(code);
        activity.findViewById(R.id.pass_code_button).performClick();
    }

    /** Hands the pass code screen's intent to the running home, which opens the hidden folder. */
    private static void openOnHome(ActivityController<MainActivity> controller, Intent intent) {
        // newIntent delivers the intent to the existing home, as when home is brought forward
        // again, and the idle covers the folder's opening.
        assertTrue(intent.getBooleanExtra(MainActivity.EXTRA_OPEN_HIDDEN_APPS, false));
        controller.newIntent(intent);
        TestApps.idle(500);
        assertNotNull(controller.get().findViewById(R.id.enlarge_hidden_folder));
    }

    /** The add/remove button of the open hidden folder, and the list it starts. */
    private static ActivityController<HideAppsListActivity> openList(MainActivity home) {
        // Tapping the button closes the hidden folder before the list starts, which the static
        // flag shows; the list then runs from the intent the home started.
        home.findViewById(R.id.add_remove_hidden_apps).performClick();
        TestApps.idle(500);
        assertFalse(HideAppsFolderView.isHideFolderOpen);
        return TestApps.start(HideAppsListActivity.class, shadowOf(home).getNextStartedActivity());
    }

    /**
     * The row's icon_image_v is visible while the app is marked hidden. Each click must flip it,
     * so the helper serves both to hide an app and to show it again.
     */
    private static void tapRow(HideAppsListActivity list, String label) {
        View row = TestApps.cell(list, label);
        boolean wasHidden = row.findViewById(R.id.icon_image_v).getVisibility() == View.VISIBLE;
        row.performClick();
        assertEquals(!wasHidden, row.findViewById(R.id.icon_image_v).getVisibility() == View.VISIBLE);
    }

    /** Leaves the list and waits for the pages saved with packageName hidden or shown. */
    private static void leave(ActivityController<HideAppsListActivity> list, String packageName, boolean hidden)
            throws InterruptedException {
        // The list goes through its whole teardown first. The loop then polls the stored pages for
        // up to 100 rounds, stopping as soon as the item exists with the wanted locked value.
        list.pause().stop().destroy();
        AppItem saved = null;
        for (int i = 0; i < 100 && (saved == null || saved.locked != hidden); i++) {
            // Sleeping gives the saving thread time to run, and idling runs anything it posted
            // back to the main looper.
            Thread.sleep(20);
            TestApps.idle(50);
            saved = TestApps.itemOf(PageDataManager.loadAll(), packageName);
        }
        assertEquals(hidden, saved.locked);
        // A further idle lets home settle after the list is gone, before the caller continues.
        TestApps.idle(500);
    }

}
