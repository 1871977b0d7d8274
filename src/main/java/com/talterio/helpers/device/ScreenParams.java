/*
 * Measures the display and derives the launcher's app grid: the constructor reads screen and item
 * dimensions, works out the vertical space left for the grid, builds the list of allowed
 * columns-by-rows shapes and applies the saved or best-matching one. All state is static, so the
 * constructor must run before the getters return meaningful values, and later selectGridIndex
 * calls rely on the positions and metrics it filled. Choosing a shape with a different cell count
 * pads or trims every page after the first in the application's page data, then saves it
 * asynchronously.
 */
package com.talterio.helpers.device;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.model.AppGroup;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.common.log.Logger;

import java.util.ArrayList;

public class ScreenParams {

    /**
     * Allowed shapes in the order buildPositions adds them, columns ascending and then rows
     * ascending; indices stored in preferences refer to this order.
     */
    private static ArrayList<Point> positions = new ArrayList<Point>();
    /**
     * Set by selectGridIndex before its range check, so it can hold an index that was rejected.
     */
    private static int selectedIndex;
    private static float density;
    private static int densityDpi;
    private static int screenWidthDp;
    private static int paddingLeftRightDp;
    private static int paddingLeftRightPx;
    private static int pagerHeightPx;
    private static int itemWidthDp;
    private static int itemWidthPx;
    private static int adjustedItemWidthPx;
    private static int itemHeightDp;
    private static int itemHeightPx;
    private static int statusBarHeightDp; //status bar height in dp
    private static int gridAreaDp; //height for grid in dp
    private static int bottomMarginDp;
    private static int screenHeightDp; //screen height in dp
    private static int minColumns;
    private static int minRows;
    private static int minItemWidthDp;
    private static int minItemHeightDp;
    private static int rows;
    private static int columns;
    private static int defaultItemWidthPx;
    private static int screenWidthPx;
    private static int contentWidthPx;
    private static int gridAreaPx;
    private static int screenHeightPx;
    private static int itemHeightWithPaddingDp;
    private static int cellCount;
    /**
     * Cell count the page data currently matches; selectGridIndex compares it with cellCount to
     * decide whether pages must be padded or trimmed.
     */
    private static int previousCellCount;


    public ScreenParams(Activity activity) {
        Logger.debug("SCREEN PARAMS");

        readScreenMetrics(activity);
        readItemMetrics(activity.getApplicationContext());
        computeGridArea();

        // Default shape from the unshrunk item size, e.g. 411 dp wide with 80 dp items gives 5
        // columns.
        columns = screenWidthDp / itemWidthDp;
        rows = gridAreaPx / itemHeightPx;

        // Baseline for selectGridIndex, so pages are only reorganised when the applied shape has a
        // different cell count.
        previousCellCount = columns * rows;
        // Must follow the columns and rows assignments, because buildPositions looks for their
        // index.
        int indexMatch = buildPositions();

        // With nothing saved the -1 default falls back to the shape matching the default item
        // size.
        selectedIndex = loadSavedGridIndex();
        if (selectedIndex < 0) {
            selectedIndex = indexMatch;
        }

        selectGridIndex(selectedIndex, activity.getApplicationContext());


        setBottomRecyclerHeight(activity);
    }


    private void readScreenMetrics(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);
        density = metrics.density;
        densityDpi = metrics.densityDpi;
        Logger.debug("densityDpi: " + densityDpi);
        Crashlytics.setFloat("density", density);

        paddingLeftRightPx = activity.getResources().getDimensionPixelSize(R.dimen.padding_left_right_dp);
        paddingLeftRightDp = pxToDp(paddingLeftRightPx);

        screenWidthPx = metrics.widthPixels;
        contentWidthPx = metrics.widthPixels - paddingLeftRightPx;
        screenHeightPx = metrics.heightPixels;

        screenWidthDp = pxToDp(metrics.widthPixels);
        screenHeightDp = pxToDp(metrics.heightPixels);

        Logger.debug("Density: " + density + "    Screen resolution in dp: " + screenWidthDp + " X " + screenHeightDp);

        // The platform status bar height is looked up by name; if it is missing, statusBarHeightDp
        // keeps its earlier value, 0 on the first run.
        int statusBarRes = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarRes > 0) {
            statusBarHeightDp = pxToDp(activity.getResources().getDimensionPixelSize(statusBarRes));
        }
        bottomMarginDp = pxToDp(activity.getResources().getDimensionPixelSize(R.dimen.bottom_margin));
    }

    /**
     * Read item width and height from resources in pixels and convert to dp
     */
    private static void readItemMetrics(Context context) {
        itemWidthPx = (int) context.getResources().getDimension(R.dimen.default_item_width);
        itemHeightPx = (int) context.getResources().getDimension(R.dimen.default_item_height);
        itemWidthDp = pxToDp(itemWidthPx);
        itemHeightDp = pxToDp(itemHeightPx);
        minItemWidthDp = pxToDp((int) context.getResources().getDimension(R.dimen.minimum_item_width));
        minItemHeightDp = pxToDp((int) context.getResources().getDimension(R.dimen.minimum_item_height));
        minColumns = context.getResources().getInteger(R.integer.minimum_columns);
        minRows = context.getResources().getInteger(R.integer.minimum_rows);

        defaultItemWidthPx = itemWidthPx;

        itemHeightWithPaddingDp = itemHeightDp + 10; //10 - vertical padding

        // The pager strip is exactly one padded item tall.
        pagerHeightPx = dpToPx(itemHeightWithPaddingDp);


    }

    private void computeGridArea() {
        // Example: a 731 dp screen with a 90 dp padded item, 24 dp status bar and 16 dp bottom
        // margin leaves 731 - 90 - 24 - 10 - 16 - 10 = 581 dp.
        gridAreaDp = screenHeightDp - itemHeightWithPaddingDp -
                statusBarHeightDp - 10 - bottomMarginDp - 10; //10 - vertical padding, 10 - nearest to grid shadow
        gridAreaPx = dpToPx(gridAreaDp);

    }

    private int loadSavedGridIndex() {
        return PreferenceUtils.getIntResource(R.string.key_apps_grid, -1);
    }


    private static void adjustItemSize() {
        // Shrinks width and height together by 1 dp per step until the columns plus padding fit
        // the width and the rows, with 4 dp each, fit the grid height. Example: 5 columns, 16 dp
        // padding, 411 dp screen: 80 dp items need 416 dp, so they shrink to 79 dp (395 + 16 =
        // 411).
        while (columns * itemWidthDp + paddingLeftRightDp > screenWidthDp || rows * itemHeightDp + rows * 4/*dp*/ > gridAreaDp) {
            itemWidthDp--;
            itemHeightDp--;
        }
        itemWidthPx = dpToPx(itemWidthDp);
        adjustedItemWidthPx = itemWidthPx;
        itemHeightPx = dpToPx(itemHeightDp);
        Logger.debug("itemWidthPx: " + itemWidthPx + "  itemHeightPx: " + itemHeightPx);
        // Spreads leftover grid height over the rows: gridAreaPx 1600 with 6 rows of 240 px gives
        // 240 + (1600 - 1440) / 6 = 266 px.
        itemHeightPx = itemHeightPx + (gridAreaPx - rows * itemHeightPx) / rows;
        // Width is stretched the same way; integer division can leave up to columns - 1 px unused.
        itemWidthPx = itemWidthPx + (contentWidthPx - columns * itemWidthPx - paddingLeftRightPx) / columns;
        adjustedItemWidthPx = adjustedItemWidthPx + (contentWidthPx - columns * adjustedItemWidthPx - paddingLeftRightPx) / columns;
        Logger.debug("itemWidthPx: " + itemWidthPx + "  itemHeightPx: " + itemHeightPx);

    }

    /**
     * Builds possible combinations of (columns,rows) values and finds the matching one
     * @return index of the positions containing new parameters (position)
     */
    private int buildPositions() {
        int index=0;
        int matchIndex = 0;
        // Upper bounds come from the minimum item size, e.g. 411 dp / 60 dp allows at most 6
        // columns.
        int maxColumns = screenWidthDp / minItemWidthDp;
        int maxRows = gridAreaDp / minItemHeightDp;
        // Cleared so building again does not append a second copy of every shape.
        positions.clear();
        for (int i = minColumns; i <= maxColumns; i++) {
            for (int j = minRows; j <= maxRows; j++) {
                // Shapes whose column and row counts differ by more than 2 are skipped, e.g. 3x6
                // is dropped while 4x6 is kept.
                if (i - j > 2 || j - i > 2) {
                    continue;
                }
                positions.add(new Point(i, j));
                // If the default shape is not in the list, matchIndex stays 0, the first shape.
                if (columns == i && rows == j) {
                    matchIndex = index;
                }
                index++;
            }
        }
        return matchIndex;
    }


    public static void selectGridIndex(int index, Context context) {
        selectedIndex = index;
        // An out-of-range index leaves columns, rows, item sizes and pages unchanged.
        if (index >= positions.size()) {
            Logger.warn("============== ERROR 002 =============");
            return;
        }
        columns = positions.get(index).x;
        rows = positions.get(index).y;

        cellCount = columns * rows;
        // Item sizes are recomputed even when the cell count is unchanged, e.g. switching from 4x5
        // to 5x4.
        adjustItemSize();

        if (cellCount == previousCellCount) {
            //do not do anything
            return;
        }
        // context must be the MyApplication instance, which the constructor supplies through
        // getApplicationContext(). When no page data exists yet, previousCellCount is not updated,
        // so the next change is still compared against the old count.
        ArrayList<ArrayList<AppGroup>> pages = ((MyApplication) context).getData();
        if (pages == null) {
            return;
        }
        if (cellCount > previousCellCount) {
            padPages(pages);
        } else {
            trimPages(pages);
        }
        previousCellCount = cellCount;
        // The counter is updated first, so a later call with the same cell count does not
        // reorganise pages again.
        PageDataManager.saveAsync(pages);

    }


    /**
     * Adds missing page items.
     */
    private static void padPages(ArrayList<ArrayList<AppGroup>> pages) {
        // Starts at index 1, so page 0 keeps its size; missing cells become empty AppGroups.
        for (int i = 1; i < pages.size(); i++) {
            while (pages.get(i).size() < cellCount) {
                pages.get(i).add(new AppGroup());
            }
        }
    }

    /**
     * Removes excess page items.
     */
    private static void trimPages(ArrayList<ArrayList<AppGroup>> pages) {
        for (int i = 1; i < pages.size(); i++) {
            ArrayList<AppGroup> page = pages.get(i);
            while (page.size() > cellCount) {
                // An occupied last cell is first copied into an empty slot on a later page, so its
                // contents survive; empty cells are simply dropped. Going from 20 to 16 cells
                // removes positions 19 down to 16 on each page.
                if (page.get(page.size() - 1).items.size() > 0) {
                    // not empty -> find next empty, move
                    Point empty = findEmptySlot(pages, i + 1);
                    moveCell(new Point(i, page.size() - 1), empty, pages);
                }
                page.remove(page.size() - 1);
            }
        }
    }

    /**
     * Find first empty slot.
     *
     * @param startPage to start search
     */
    private static Point findEmptySlot(ArrayList<ArrayList<AppGroup>> pages, int startPage) {
        // Only the first cellCount cells of each page are searched, so a slot that trimPages is
        // about to remove is never chosen.
        for (int i = startPage; i < pages.size(); i++) {
            ArrayList<AppGroup> page = pages.get(i);
            for (int j = 0; j < cellCount; j++) {
                if (page.get(j).items.size() == 0) {
                    return new Point(i, j);
                }
            }
        }
        Logger.debug("New page added");
        // With no free slot on any later page, a new page of cellCount empty groups is appended
        // and its first cell returned; trimPages' loop then visits it too, and since it already
        // has cellCount cells nothing is removed.
        ArrayList<AppGroup> newPage = new ArrayList<>();
        pages.add(newPage);
        while (newPage.size() < cellCount) {
            newPage.add(new AppGroup());
        }
        return new Point(pages.size() - 1, 0);
    }


    /**
     * Moves original into destination.
     */
    private static void moveCell(Point original, Point destination, ArrayList<ArrayList<AppGroup>> pages) {
        if (original == null || destination == null)
            return;
        AppGroup destinationAppGroup = pages.get(destination.x).get(destination.y);
        AppGroup originalAppGroup = pages.get(original.x).get(original.y);
        // The destination takes the source's items list and name by reference; the caller removes
        // the source group right afterwards.
        destinationAppGroup.items = originalAppGroup.items;
        destinationAppGroup.setName(originalAppGroup.getName());
    }


    private static int pxToDp(int px) {
        // Rounds to nearest: at density 2.625, 42 px gives 16 dp.
        return Math.round(px / density);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * density);
    }

    private static void setBottomRecyclerHeight(Activity activity) {
        if (activity == null) {
            Logger.warn("Can't set bottom recyclerview height, pActivity is null");
            return;
        }
        RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.bottomRecyclerView);
        if (recyclerView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
            // A padded item plus 10 dp, plus the bottom margin: at density 2 with a 90 dp padded
            // item and 16 dp margin this is 200 + 32 = 232 px.
            params.height = dpToPx(itemHeightWithPaddingDp + 10) + dpToPx(bottomMarginDp);
            Logger.warn("params.height: " + params.height);
        }
    }


    public static int getCellCount() {
        return cellCount;
    }

    public static int getItemWidthPx() {
        return itemWidthPx;
    }

    public static int getItemHeightPx() {
        return itemHeightPx;
    }

    public static int getColumns() {
        return columns;
    }

    public static int getPagerHeightPx() {
        return pagerHeightPx;
    }

    public static int getPositionCount() {
        return positions.size();
    }

    /** The grid at the index: x columns by y rows. */
    public static Point getPosition(int index) {
        return positions.get(index);
    }

    public static int getScreenHeightPx() {
        // Until the constructor has measured the screen, the height falls back to 800 px;
        // getScreenWidthPx uses 480 px the same way.
        return screenHeightPx > 0 ? screenHeightPx : 800;
    }

    public static int getGridAreaPx() {
        return gridAreaPx;
    }

    public static int getScreenWidthDp() {
        return screenWidthDp;
    }

    public static int getAdjustedItemWidthPx() {
        return adjustedItemWidthPx;
    }

    public static int getScreenWidthPx() {
        return screenWidthPx > 0 ? screenWidthPx : 480;
    }
}
