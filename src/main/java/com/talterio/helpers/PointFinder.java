/*
 * Finds and rearranges cells in the page list that MyApplication.getData returns, working on that
 * list in place. groupIntoFolders rebuilds the apps pages from a package-to-folder map.
 * findEmptySlot and findCategoryPoint scan pages in order for a target cell, and moveCell empties
 * one cell into another. Callers pass the shared list, so every change shows up wherever that list
 * is read.
 */
package com.talterio.helpers;

import android.graphics.Point;

import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Places cells on the pages. A Point is (x = data page index, y = cell index in that page).
 */
public class PointFinder {
    /**
     * Data page 0 is the dock and page 1 the built-in cells; the apps start on page 2.
     */
    private static final int FIRST_APPS_PAGE = 2;

    /**
     * Groups the one-app cells of the apps pages into one folder cell per folder name, named after
     * it, at the place of its first app. Cells whose app has no folder name, such as the shuffle
     * cell, stay as they are. The apps pages are then laid out again in the same order without
     * holes, each with exactly ScreenParams.getCellCount() cells, the last one padded with empty
     * cells.
     */
    public static void groupIntoFolders(Map<String, String> packageToFolderName,
                                        ArrayList<ArrayList<AppGroup>> pages) {
        HashMap<String, AppGroup> folders = new HashMap<>();
        ArrayList<AppGroup> cells = new ArrayList<>();
        for (int i = FIRST_APPS_PAGE; i < pages.size(); i++) {
            for (AppGroup cell : pages.get(i)) {
                String folderName = null;
                // Only single-app cells can join a folder. A cell that already holds several items
                // is kept whole, even if its apps have folder names.
                if (cell.items.size() == 1) {
                    folderName = packageToFolderName.get(cell.items.get(0).packageName);
                }
                if (folderName == null) {
                    // Empty cells are dropped here, which is what closes the holes.
                    if (cell.items.size() > 0) {
                        cells.add(cell);
                    }
                } else {
                    AppGroup folder = folders.get(folderName);
                    if (folder == null) {
                        // The first cell seen for a name becomes the folder and keeps its place in
                        // the order; later apps with that name are merged into it and their cells
                        // dropped. For example, A and C mapped to Games with B unmapped give the
                        // cells Games(A, C) and B.
                        cell.setName(folderName);
                        folders.put(folderName, cell);
                        cells.add(cell);
                    } else {
                        folder.items.addAll(cell.items);
                    }
                }
            }
        }

        int cellCount = ScreenParams.getCellCount();
        // Every apps page is removed, leaving only the dock and the built-in page. The cells
        // collected above are all that is put back.
        while (pages.size() > FIRST_APPS_PAGE) {
            pages.remove(pages.size() - 1);
        }
        // Starting at cellCount forces a new page before the first cell. With cellCount 20 and 45
        // cells, pages with 20, 20 and 5 filled cells are made; with no cells, no apps page is
        // made at all.
        int index = cellCount;
        for (AppGroup cell : cells) {
            if (index == cellCount) {
                PageDataManager.addEmptyPage(pages, cellCount);
                index = 0;
            }
            pages.get(pages.size() - 1).set(index, cell);
            index++;
        }
    }

    /**
     * The first cell without items from data page startPage on, or null when every cell is taken.
     */
    public static Point findEmptySlot(ArrayList<ArrayList<AppGroup>> data, int startPage) {
        for (int i = startPage; i < data.size(); i++) {
            ArrayList<AppGroup> page = data.get(i);
            for (int j = 0; j < page.size(); j++) {
                // A cell counts as empty when it has no items, whatever its name.
                if (page.get(j).items.size() == 0) {
                    return new Point(i, j);
                }
            }
        }
        return null;
    }

    /**
     * The first non-empty cell named name from data page 1 on (the dock is no category place), or
     * null when there is none.
     */
    public static Point findCategoryPoint(ArrayList<ArrayList<AppGroup>> data, String name) {
        for (int i = 1; i < data.size(); i++) {
            ArrayList<AppGroup> page = data.get(i);
            for (int j = 0; j < page.size(); j++) {
                AppGroup cell = page.get(j);
                // name.equals is called with the cell's name as its argument, so a cell with a
                // null name never matches.
                if (cell.items.size() > 0 && name.equals(cell.getName())) {
                    return new Point(i, j);
                }
            }
        }
        return null;
    }

    /**
     * Moves the items of the source cell into the destination cell: an empty destination takes
     * them with the source's name, a filled one adds them to its own. The source is left empty.
     * Both cells stay in their pages, and the source's old item list is not changed, so a caller
     * walking the pages or that list can go on.
     */
    public static void moveCell(Point destination, Point source, ArrayList<ArrayList<AppGroup>> data) {
        AppGroup from = data.get(source.x).get(source.y);
        AppGroup to = data.get(destination.x).get(destination.y);
        if (to.items.size() == 0) {
            // The list itself is handed over without copying, so the destination now holds the
            // source's former list.
            to.items = from.items;
            to.setName(from.getName());
        } else {
            to.items.addAll(from.items);
        }
        // A fresh list is used instead of clear(), so the list just given to the destination, or
        // one a caller is iterating, is not emptied.
        from.items = new ArrayList<>();
        from.setName(null);
    }
}
