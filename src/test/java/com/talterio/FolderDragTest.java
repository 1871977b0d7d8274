/*
 * Tests folders, edit mode, drag and drop and uninstall on the home screen that TestApps.firstRun
 * builds, always starting on pager page 1. Drags are played through the Drag class, which feeds
 * DragEvents into the window's view root. Uninstalls are played by stopping home, removing the
 * package from the shadow package manager and returning the result. Saving is checked by restart,
 * which destroys home, polls PageDataManager.loadAll until a predicate holds and rebuilds home.
 * Going by the predicates, saved page 0 is the dock and saved page n+1 is pager page n. Static
 * flags outlive each activity, so they are reset around every test.
 */
package com.talterio;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.ScreenHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.adapters.AppGridAdapter;
import com.talterio.ui.adapters.AppGridAdapter2;
import com.talterio.ui.customviews.EnlargeFolderView;
import com.talterio.ui.customviews.MainSectionsViewPager;
import com.talterio.ui.customviews.recyclerview.ToggleableItemAnimator;
import com.talterio.ui.fragments.AppListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Folders, edit mode, drag and drop and uninstall from the home screen the first run opens. */
@RunWith(RobolectricTestRunner.class)
public class FolderDragTest {
    /**
     * Kept so that uninstallEnds and restart can drive the same activity through its lifecycle;
     * restart replaces it together with home.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity home;

    /**
     * Runs both before and after each test, because these statics belong to no single activity and
     * would otherwise carry one test's edit mode, pending removal or folder state into the next.
     */
    @Before
    @After
    public void resetStatics() {
        MainActivity.sEditMode = false;
        MainActivity.sSkipCloseFolder = false;
        MainActivity.sPendingRemoval = false;
        MainActivity.sPendingRemovalPoint = null;
        MainActivity.sEmptyCellIndex = 0;
        EnlargeFolderView.isFolderEnlarged = false;
        AppGridAdapter.editable = true;
        AppGridAdapter2.animationsEnabled = true;
        ToggleableItemAnimator.moveAnimationDisabled = false;
        PageDataManager.pendingUninstallPackage = null;
        // Badges are cleared too, since the badge test leaves one on WhatsApp.
        ScreenHelper.clearBadges(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aFolderOpensLaunchesSortsByUseAndClosesOnBackOrATapOutside() throws Exception {
        start();
        // The open folder is the first child of content_frame, and the pager, indicators and dock
        // fade to alpha 0. While the folder is open the pager refuses to leave page 1; once it is
        // closed, the same call later reaches page 0.
        EnlargeFolderView folder = open("Social");
        assertSame(folder, ((ViewGroup) home.findViewById(R.id.content_frame)).getChildAt(0));
        for (int id : new int[]{R.id.home_pager, R.id.indicatorsLinLayout, R.id.bottomRecyclerView}) {
            assertEquals(0f, home.findViewById(id).getAlpha(), 0f);
        }
        pager().setCurrentItem(0);
        assertEquals(1, pager().getCurrentItem());
        RecyclerView grid = folder.findViewById(R.id.grid_layout);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Skype leads before any launch; after WhatsApp is launched and the folder reopened,
        // WhatsApp leads, which is the sort by use.
        assertEquals("Skype", label(grid.getChildAt(0)));

        TestApps.tap(TestApps.cell(home, "WhatsApp"));
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.whatsapp", launched.getComponent().getPackageName());

        home.onBackPressed();
        TestApps.idle(500);
        // Back removes the folder view and restores the pager's alpha to 1.
        assertNull(home.mFolderView);
        assertEquals(0, ((ViewGroup) home.findViewById(R.id.content_frame)).getChildCount());
        assertEquals(1f, pager().getAlpha(), 0f);
        folder = open("Social");
        assertEquals("WhatsApp", label(((RecyclerView) folder.findViewById(R.id.grid_layout)).getChildAt(0)));
        // Notes is outside the folder, so the tap counts as a tap outside: it only closes the
        // folder and launches nothing.
        TestApps.tap(TestApps.cell(home, "Notes"));
        assertNull(home.mFolderView);
        assertNull(shadowOf(home).getNextStartedActivity());
        pager().setCurrentItem(0);
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    public void aRenameShowsOnTheFolderCellAndIsSaved() throws Exception {
        start();
        EnlargeFolderView folder = open("Social");
        // A long press on the folder's name wrapper must be handled; it exposes edit_text for the
        // rename.
        assertTrue(folder.findViewById(R.id.edit_hide_folder_wrapper).performLongClick());
        EditText edit = folder.findViewById(R.id.edit_text);
        edit.setText("Chat");
        // An action other than done comes with no key event.
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The done action commits the name, which shows on the folder header after the idle.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApps.idle(300);
        assertEquals("Chat", ((TextView) folder.findViewById(R.id.text)).getText().toString());
        home.onBackPressed();
        TestApps.idle(500);
        // Back on home, the cell is found by its new label and still has view type 3, as the Games
        // folder cell has in the uninstall test.
        assertEquals(3, TestApps.cell(home, "Chat").getTag(R.string.tagItemViewType));

        // The rename must reach storage: before home is rebuilt, the group holding WhatsApp must
        // be named Chat.
        restart(pages -> "Chat".equals(TestApps.groupOf(pages, "com.whatsapp").getName()));
        TestApps.cell(home, "Chat");
    }

    @Test
    public void uninstallFromAFolderOfThreeTakesTheAppOutAndIsSaved() throws Exception {
        start();
        gamesOfThree();
        EnlargeFolderView folder = open("Games");
        // The X of an app inside the open folder starts the uninstall; uninstallStarts checks the
        // intent, and uninstallEnds plays back the result.
        TestApps.cell(home, "Puzzle").findViewById(R.id.icon_x).performClick();
        uninstallEnds(uninstallStarts("com.example.puzzle"));
        // The folder stays open and shows the two apps left: three minus Puzzle.
        assertSame(folder, home.mFolderView);
        assertTrue(TestApps.cells(home, "Puzzle").isEmpty());
        assertEquals(2, ((RecyclerView) folder.findViewById(R.id.grid_layout)).getAdapter().getItemCount());

        // Once saved, Puzzle is in no group and Notes shares its group with one other app, so
        // Games is still a folder after restart.
        restart(pages -> TestApps.groupOf(pages, "com.example.puzzle") == null
                && TestApps.groupOf(pages, "com.example.notes").items.size() == 2);
        assertEquals(3, TestApps.cell(home, "Games").getTag(R.string.tagItemViewType));
    }

    @Test
    public void aBadgedAppsXInAFolderUninstallsThatApp() throws Exception {
        start();
        PreferenceUtils.putResourceValue(R.string.key_badges, true);
        // A notification badges WhatsApp. The drag that is started and ended at once only serves
        // to turn edit mode on, so icon_x shows inside the folder.
        ScreenHelper.updateBadge(home, "com.whatsapp", new Notification());
        TestApps.idle(300);
        new Drag(TestApps.cell(home, "Notes")).end();
        open("Social");
        View whatsApp = TestApps.cell(home, "WhatsApp");
        assertEquals(View.VISIBLE, whatsApp.findViewById(R.id.badge_count_container).getVisibility());
        whatsApp.findViewById(R.id.icon_x).performClick();
        // The X of a badged cell must still start the uninstall of that same package.
        uninstallStarts("com.whatsapp");
    }

    @Test
    public void anAppDraggedOutOfAFolderLandsOnAHomeCellOfItsPage() throws Exception {
        start();
        gamesOfThree();
        EnlargeFolderView folder = open("Games");
        // The target is the cell at adapter position 1 of the grid that holds Unknown, on the apps
        // page.
        View target = cellAt(TestApps.cell(home, "Unknown"), 1);
        new Drag(TestApps.cell(home, "Candy Crush")).hover(target, 0.5f, 0.5f).drop(target);
        // Dragging out closes the folder and detaches its view; Candy Crush then takes position 1
        // of that grid.
        assertNull(home.mFolderView);
        assertNull(folder.getParent());
        assertSame(cellAt(TestApps.cell(home, "Unknown"), 1), TestApps.cell(home, "Candy Crush"));

        // Once saved, Candy Crush is a group of its own at index 1 of saved page 2, and the Games
        // folder keeps Notes plus one app.
        restart(pages -> TestApps.groupOf(pages, "com.king.candycrushsaga") == pages.get(2).get(1)
                && TestApps.groupOf(pages, "com.example.notes").items.size() == 2);
        TestApps.cell(home, "Candy Crush");
    }

    @Test
    public void aLongPressEntersEditModeUnlessLockedAndBackLeavesIt() throws Exception {
        start();
        PreferenceUtils.putResourceValue(R.string.key_lock, true);
        // With key_lock set the long press returns false and edit mode stays off.
        assertFalse(TestApps.cell(home, "Notes").performLongClick());
        assertFalse(MainActivity.sEditMode);
        PreferenceUtils.putResourceValue(R.string.key_lock, false);

        View notes = TestApps.cell(home, "Notes");
        Drag drag = new Drag(notes);
        // The long press starting the drag turns on edit mode, and every cell wobbles, Phone
        // included.
        assertTrue(MainActivity.sEditMode);
        assertTrue(holder(notes).wobbleAnimator.isRunning());
        assertTrue(holder(TestApps.cell(home, "Phone")).wobbleAnimator.isRunning());
        drag.end();
        // After the drag ends Notes shows its X, while Phone's cell has no icon_x view at all.
        assertEquals(View.VISIBLE, notes.findViewById(R.id.icon_x).getVisibility());
        assertNull(TestApps.cell(home, "Phone").findViewById(R.id.icon_x));

        // Back leaves edit mode and hides the X as GONE, not INVISIBLE.
        home.onBackPressed();
        assertFalse(MainActivity.sEditMode);
        assertEquals(View.GONE, notes.findViewById(R.id.icon_x).getVisibility());
    }

    @Test
    public void swapsFollowTheDraggedCellAndItsXUninstallsIt() throws Exception {
        start();
        View notes = TestApps.cell(home, "Notes");
        // Hovering near the left edge of Games, then of Unknown, moves Notes past each in turn;
        // dropping it onto its own cell leaves it where the swaps put it.
        new Drag(notes).hover(TestApps.cell(home, "Games"), 0.1f, 0.5f)
                .hover(TestApps.cell(home, "Unknown"), 0.1f, 0.5f).drop(notes);
        assertEquals("[Shuffle, Games, Unknown, Notes, Social]", order());

        notes.findViewById(R.id.icon_x).performClick();
        uninstallEnds(uninstallStarts("com.example.notes"));
        // The uninstalled app's cell keeps its place at alpha 0, which order() shows as an empty
        // label; the restart below keeps that gap.
        assertEquals("[Shuffle, Games, Unknown, , Social]", order());
        assertEquals(0f, notes.getAlpha(), 0f);

        // Once saved, index 2 of saved page 2 is Unknown and Notes is in no group.
        restart(pages -> pages.get(2).get(2) == TestApps.groupOf(pages, "com.example.unknown")
                && TestApps.groupOf(pages, "com.example.notes") == null);
        assertEquals("[Shuffle, Games, Unknown, , Social]", order());
    }

    @Test
    public void droppingOntoAnAppOfAnotherPageMakesANamedFolderAndEmptiesTheSource() throws Exception {
        start();
        // The first drag, started and ended at once, turns edit mode on. The second, moved to the
        // left edge, turns the pager back to page 0, where Maps is.
        new Drag(TestApps.cell(home, "Phone")).end();
        Drag drag = new Drag(TestApps.cell(home, "Notes")).edge(false);
        assertEquals(0, pager().getCurrentItem());
        View maps = TestApps.cell(home, "Maps");
        drag.hover(maps, 0.5f, 0.5f).drop(maps);
        // Dropping Notes on Maps makes a folder cell labelled Name me with view type 3, and no
        // cell shows Notes on its own any more.
        assertEquals(3, TestApps.cell(home, "Name me").getTag(R.string.tagItemViewType));
        assertTrue(TestApps.cells(home, "Notes").isEmpty());

        // Once saved, the Notes group is on saved page 1, the pager's page 0, under the name Name
        // me.
        restart(pages -> pages.get(1).contains(TestApps.groupOf(pages, "com.example.notes"))
                && "Name me".equals(TestApps.groupOf(pages, "com.example.notes").getName()));
        assertTrue(TestApps.cells(home, "Notes").isEmpty());
    }

    @Test
    public void appsMoveBetweenTheDockAndEmptyPageCells() throws Exception {
        start();
        RecyclerView dock = home.findViewById(R.id.bottomRecyclerView);
        // Position 6 of the apps page grid is an empty cell. Camera comes from the dock, and the
        // dock slot it leaves, child 3, then has view type 0.
        View empty = cellAt(TestApps.cell(home, "Notes"), 6);
        new Drag(TestApps.cell(home, "Camera")).hover(empty, 0.5f, 0.5f).drop(empty);
        assertEquals(0, dock.getChildAt(3).getTag(R.string.tagItemViewType));
        assertSame(cellAt(TestApps.cell(home, "Notes"), 6), TestApps.cell(home, "Camera"));

        // Notes goes the other way, into that dock slot, and its cell's parent becomes the dock.
        new Drag(TestApps.cell(home, "Notes")).hover(dock.getChildAt(3), 0.5f, 0.5f).drop(dock.getChildAt(3));
        assertSame(dock, TestApps.cell(home, "Notes").getParent());

        // Saved page 0 is the dock: its index 3 must now be the Notes group.
        restart(pages -> pages.get(0).get(3) == TestApps.groupOf(pages, "com.example.notes"));
        assertSame(home.findViewById(R.id.bottomRecyclerView), TestApps.cell(home, "Notes").getParent());
    }

    @Test
    public void theScreenEdgeTurnsPagesAndAPageLeftEmptyGoes() throws Exception {
        start();
        // Two empty pages are added to the live data and the UI update is run, so the pager has
        // four pages: 0, 1 and the two new ones.
        ArrayList<ArrayList<AppGroup>> data = ((MyApplication) home.getApplication()).getData();
        PageDataManager.addEmptyPage(data, ScreenParams.getCellCount());
        PageDataManager.addEmptyPage(data, ScreenParams.getCellCount());
        home.mUpdateUiRunnable.run();
        settle();

        // Each edge move turns one page: the first goes to 2, and the second, after idle(1300),
        // goes to 3.
        Drag drag = new Drag(TestApps.cell(home, "Notes")).edge(true);
        assertEquals(2, pager().getCurrentItem());
        TestApps.idle(1300);
        drag.edge(true);
        assertEquals(3, pager().getCurrentItem());
        // The first cell of page 3 is the drop target.
        View target = gridOf(3).getChildAt(0);
        drag.hover(target, 0.5f, 0.5f).drop(target);
        // Polls up to 50 × 20 ms until page 2, left empty between, is dropped. That leaves three
        // pages, with Notes on what is now page 2.
        for (int i = 0; i < 50 && pager().getAdapter().getCount() != 3; i++) {
            Thread.sleep(20);
            settle();
        }
        assertEquals(3, pager().getAdapter().getCount());
        assertSame(gridOf(2), TestApps.cell(home, "Notes").getParent());

        TestApps.cell(home, "Notes").findViewById(R.id.icon_x).performClick();
        uninstallEnds(uninstallStarts("com.example.notes"));
        TestApps.idle(1000);
        // Uninstalling Notes empties its page as well, so pager and indicators drop to two; saved,
        // that is three pages counting the dock.
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(2, home.mIndicators.size());
        restart(pages -> pages.size() == 3 && TestApps.groupOf(pages, "com.example.notes") == null);
        assertEquals(2, pager().getAdapter().getCount());
    }

    // The home screen of the first run, on the apps page.
    private void start() throws Exception {
        controller = TestApps.firstRun();
        home = controller.get();
        // Page 1 holds the apps; settle lets the scroll to it finish before any cell is looked up.
        pager().setCurrentItem(1);
        settle();
    }

    // Games takes Notes: a folder of three, made by the app's own drop.
    private void gamesOfThree() throws Exception {
        View games = TestApps.cell(home, "Games");
        new Drag(TestApps.cell(home, "Notes")).hover(games, 0.5f, 0.5f).drop(games);
        // Counted through the folder cell's view holder, so this reflects the displayed section,
        // not the saved data.
        assertEquals(3, holder(TestApps.cell(home, "Games")).section.items.size());
    }

    private EnlargeFolderView open(String label) {
        TestApps.tap(TestApps.cell(home, label));
        TestApps.idle(500);
        // Returns whatever mFolderView holds after the idle, so a tap that opened nothing gives
        // null.
        return (EnlargeFolderView) home.mFolderView;
    }

    private ShadowActivity.IntentForResult uninstallStarts(String packageName) {
        // The next activity started for result must have request code 2, the uninstall action and
        // a package: URI naming the package, and sPendingRemoval must be set until the result
        // comes back.
        ShadowActivity.IntentForResult uninstall = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(2, uninstall.requestCode);
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.intent.getAction());
        assertEquals("package:" + packageName, uninstall.intent.getDataString());
        assertTrue(MainActivity.sPendingRemoval);
        return uninstall;
    }

    // The uninstall screen covers home, removes the package and returns.
    private void uninstallEnds(ShadowActivity.IntentForResult uninstall) {
        controller.pause().stop();
        // The package goes while home is stopped, and the result is delivered after restart but
        // before resume, the order in which Android calls onActivityResult.
        shadowOf(home.getPackageManager()).removePackage(uninstall.intent.getData().getSchemeSpecificPart());
        controller.restart();
        shadowOf(home).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        controller.resume();
        TestApps.idle(1500);
        // Handling the result must clear the pending-removal flag.
        assertFalse(MainActivity.sPendingRemoval);
    }

    // Destroys home, waits for the saved pages to pass, and builds home again on the apps page.
    private void restart(Predicate<ArrayList<ArrayList<AppGroup>>> saved) throws Exception {
        Intent intent = controller.getIntent();
        controller.pause().stop().destroy();
        ArrayList<ArrayList<AppGroup>> pages = PageDataManager.loadAll();
        // The saved pages need not match as soon as destroy returns, so loadAll is polled up to
        // 100 × 20 ms before the predicate is asserted.
        for (int i = 0; i < 100 && !saved.test(pages); i++) {
            Thread.sleep(20);
            pages = PageDataManager.loadAll();
        }
        assertTrue("saved pages", saved.test(pages));
        // sEditMode is static and survives the destroyed activity, so it is cleared before the new
        // one is built.
        MainActivity.sEditMode = false;
        controller = TestApps.start(MainActivity.class, intent);
        home = controller.get();
        pager().setCurrentItem(1);
        settle();
    }

    private MainSectionsViewPager pager() {
        return home.getViewPager();
    }

    // Time for the frames that would run meanwhile; the pager's smooth scroll ends in them.
    private void settle() {
        TestApps.idle(300);
        pager().computeScroll();
        pager().computeScroll();
    }

    private static AppGridAdapter.CellViewHolder holder(View cell) {
        // Cells keep their view holder under tagViewHolder; the cast fails for a cell holding
        // another type.
        return (AppGridAdapter.CellViewHolder) cell.getTag(R.string.tagViewHolder);
    }

    private static String label(View cell) {
        TextView text = cell.findViewById(R.id.item_app_label);
        // A cell without item_app_label reads as an empty label.
        return text == null ? "" : text.getText().toString();
    }

    private static View cellAt(View cellOfGrid, int position) {
        // Finds the adapter position in the grid that holds the given cell; a position with no
        // bound holder fails with a NullPointerException.
        return ((RecyclerView) cellOfGrid.getParent()).findViewHolderForAdapterPosition(position).itemView;
    }

    private RecyclerView gridOf(int section) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Pages are matched by the fragment's sectionNum, not by pager position.
            if (fragment instanceof AppListFragment && ((AppListFragment) fragment).sectionNum == section) {
                return (RecyclerView) fragment.getView();
            }
        }
        throw new AssertionError("no page " + section);
    }

    // The labels of the first five cells of the apps page, as shown.
    private String order() {
        RecyclerView grid = gridOf(1);
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            View cell = grid.findViewHolderForAdapterPosition(i).itemView;
            // A cell at alpha 0 reads as empty, which is how an uninstalled app's cell looks while
            // it keeps its place.
            labels.add(cell.getAlpha() == 0f ? "" : label(cell));
        }
        return labels.toString();
    }

    /**
     * A drag as the window delivers it after the long press that starts it (View.startDrag runs
     * no drag here): ACTION_DRAG_STARTED, then locations, from which the window sends
     * ENTERED/EXITED to the cells, the drop and ACTION_DRAG_ENDED, with the cell as local state.
     */
    private final class Drag {
        /**
         * Set as the local state of every event this drag sends.
         */
        private final View cell;

        Drag(View cell) {
            this.cell = cell;
            // The long press must be accepted, so a locked screen fails the test here, before any
            // drag event goes out.
            assertTrue(cell.performLongClick());
            send(DragEvent.ACTION_DRAG_STARTED, 0, 0);
        }

        // Stays over the point (fx, fy) of target past the 350 ms a hover takes to act.
        Drag hover(View target, float fx, float fy) throws InterruptedException {
            float[] at = at(target, fx, fy);
            send(DragEvent.ACTION_DRAG_LOCATION, at[0], at[1]);
            Thread.sleep(400);
            // The same point is sent again after the wait, so the location that comes after the
            // hover delay reaches the cells.
            send(DragEvent.ACTION_DRAG_LOCATION, at[0], at[1]);
            return this;
        }

        Drag edge(boolean right) {
            // A point 4 px inside the right or left border of the pager, at half its height.
            send(DragEvent.ACTION_DRAG_LOCATION, right ? pager().getWidth() - 4 : 4, pager().getHeight() / 2f);
            return this;
        }

        void drop(View target) {
            float[] at = at(target, 0.5f, 0.5f);
            send(DragEvent.ACTION_DROP, at[0], at[1]);
            end();
        }

        void end() {
            send(DragEvent.ACTION_DRAG_ENDED, 0, 0);
        }

        private float[] at(View target, float fx, float fy) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            // Window coordinates: the view's top-left corner plus a fraction of its size; fx 0.5
            // on a 200 px wide cell at x 40 gives 140.
            return new float[]{location[0] + fx * target.getWidth(), location[1] + fy * target.getHeight()};
        }

        private void send(int action, float x, float y) {
            DragEvent event = DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                    .setLocalState(cell).build();
            // dispatchDragEvent is not public, so reflection reaches it on the decor view's
            // ViewRootImpl.
            ReflectionHelpers.callInstanceMethod(home.getWindow().getDecorView().getViewRootImpl(),
                    "dispatchDragEvent", ClassParameter.from(DragEvent.class, event));
            // Every event after the start is followed by settle, so the page turns and moves it
            // causes finish before the next step.
            if (action != DragEvent.ACTION_DRAG_STARTED) {
                settle();
            }
        }
    }
}
