/*
 * Handles drag-and-drop over grids of app cells, where each cell's layout position indexes an
 * AppGroup in the sections list. While the pointer rests on a cell, onDrag waits 350 ms after
 * entry. It then either marks a folder hover, when the pointer is in the cell's centre ninth, or
 * swaps cells in both the list and the adapter; empty cells swap at once. On drop, an empty target
 * receives the dragged cell's apps or a folder child, and a folder-hover drop passes both views to
 * PageDataManager.moveAppBetweenViews. The static AppGridAdapter.editable flag, hover timer and
 * dragMoved are shared by all listener instances.
 */
package com.talterio.ui.dragdrop;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;

import com.talterio.R;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.adapters.AppGridAdapter;
import com.talterio.ui.adapters.AppGridAdapter2;
import com.talterio.ui.customviews.EnlargeFolderView;
import com.talterio.ui.customviews.HideAppsFolderView;
import com.talterio.ui.customviews.recyclerview.ToggleableItemAnimator;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drag listener for grid cells. Every cell view must carry its holder under tagViewHolder, whose
 * layout position follows a swap, and Integer tags for tagSectionNum and
 * tagItemViewType; a missing tag fails unboxing with a NullPointerException.
 * Section -1 marks a view inside an AppGridAdapter2 folder grid. Section -2 is refreshed through
 * MainActivity.refreshDock.
 */
public class AppDragListener implements View.OnDragListener {
    /**
     * Indexed by adapter position. swapCells reorders this list in place, so anyone holding the
     * same list sees the new order.
     */
    private ArrayList<AppGroup> sections;
    public View                 backgroundView; // pass this for events on the background
    private AppGridAdapter      appsAdapter;
    /**
     * -2 turns on the entry log and the onPositionSelected callback in moveDraggedCell.
     */
    private int sectionId;
    /**
     * A third of the item size in px. For example, a 180×240 cell gives 60 and 80, so the
     * folder-hover zone is 60<x<120 and 80<y<160, with the edges themselves counted as outside.
     */
    private int thirdWidth;
    private int thirdHeight;
    /**
     * Set when the pointer has rested in the centre zone; reset on each ENTERED and on a move, and
     * passed to dropDraggedView as the folder-drop flag.
     */
    private boolean                   folderHovered;
    /**
     * Static, so shared by every listener: the time of the last ENTERED or centre-zone hover, from
     * which the 350 ms wait is counted.
     */
    private static long               lastHoverTime;
    /**
     * Static: true once a cell has been moved for the current hover, which blocks further moves
     * until the next ENTERED.
     */
    private static boolean            dragMoved;

    public AppDragListener(AppGridAdapter adapter, ArrayList<AppGroup> sections, int sectionId) {
        this.appsAdapter = adapter;
        this.sections = sections;
        this.sectionId = sectionId;
        thirdWidth = ScreenParams.getItemWidthPx() / 3;
        thirdHeight = ScreenParams.getItemHeightPx() / 3;
    }

    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        // Read before the folder check below, so every cell needs these tags even while a folder
        // is open.
        int position = positionOf(view);
        int sectionNum = (int) view.getTag(R.string.tagSectionNum);
        int itemViewType = (int) view.getTag(R.string.tagItemViewType);
        boolean result = true;

        // While an enlarged folder or the hide-apps folder is open, every event is accepted and
        // ignored, DRAG_STARTED included, so the cells still receive later events.
        if (EnlargeFolderView.isFolderEnlarged || HideAppsFolderView.isHideFolderOpen) {
            return true;
        }

        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                result = handleDragStarted(view, dragEvent, position);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                if (sectionId == -2) {
                    Logger.debug("ACTION_DRAG_ENTERED  ===> section: " + sectionNum + "   position: " + position);
                }

                // Scaling is paired through the static editable flag. A scale-up leaves it false,
                // and the matching scale-down sets it true, so EXITED shrinks only a cell that was
                // enlarged.
                if (!AppGridAdapter.editable) {
                    AppGridAdapter.scaleView(view, 1, 150);
                    AppGridAdapter.editable = false;
                }

                dragMoved = false;
                folderHovered = false;
                lastHoverTime = System.currentTimeMillis();
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                if (!AppGridAdapter.editable) {
                    AppGridAdapter.scaleView(view, -1, 150);
                    AppGridAdapter.editable = true;
                }
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (AppGridAdapter.editable && folderHovered) {
                    AppGridAdapter.scaleView(view, 1, 150);
                    AppGridAdapter.editable = false;
                }

                // Timing example: ENTERED at t=1000 ms; a LOCATION at 1200 does nothing. At 1400
                // (past 1350) in the centre zone, a folder hover is marked and the wait restarts
                // until 1750; outside the zone, one animated swap is made and dragMoved is set.
                if (itemViewType != 0) {
                    long millis = lastHoverTime + 350L;

                    if (millis < System.currentTimeMillis() && !dragMoved) {
                        float x = dragEvent.getX();
                        float y = dragEvent.getY();

                        if (x > thirdWidth && x < thirdWidth * 2 && y > thirdHeight && y < thirdHeight * 2) {
                            // Create folder HOVER
                            Logger.debug("Create folder?");
                            lastHoverTime = System.currentTimeMillis();
                            folderHovered = true;
                        } else {
                            // Moving cells
                            dragMoved = true;
                            folderHovered = false;
                            Logger.debug("Move --");
                            view.setBackgroundColor(Color.TRANSPARENT);
                            moveDraggedCell(view, dragEvent, true);
                        }
                    }
                } else if (!dragMoved) {
                    // View type 0 swaps on the first LOCATION, with no 350 ms wait, no centre
                    // check and no animation.
                    Logger.debug("Empty cell switched with current dragged cell");
                    view.setBackgroundColor(Color.TRANSPARENT);
                    dragMoved = true;
                    moveDraggedCell(view, dragEvent, false);
                }
                break;
            case DragEvent.ACTION_DROP:
                // Whatever finishDrop does to editable, it ends true after every drop.
                dropDraggedView(view, dragEvent, position, folderHovered);

                if (!AppGridAdapter.editable) {
                    AppGridAdapter.editable = true;
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Every view that returned true on DRAG_STARTED gets DRAG_ENDED. handleDragStarted
                // always returns true, so every cell resets its background, scale and the
                // visibility it may have hidden here.
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setVisibility(View.VISIBLE);
                // View type 3 shows again the folder children that hideFolderChild may have hidden
                // at DRAG_STARTED.
                if (itemViewType == 3) {
                    appsAdapter.showFolderChildren(view);
                }
                view.setScaleX(1);
                view.setScaleY(1);

                break;
        }
        return result;
    }

    /**
     * Acts only when the dragged view is INVISIBLE. For a child dragged from a folder grid
     * (section -1), the cell whose items list equals the folder adapter's hides that child.
     * Otherwise, the cell holding the same AppGroup as the dragged holder hides itself. Cast and
     * null failures are printed and ignored, and true is returned either way.
     */
    private boolean handleDragStarted(View view, DragEvent dragEvent, int position) {
        try {
            View draggedView = (View) dragEvent.getLocalState();
            if (draggedView.getVisibility() == View.INVISIBLE) {
                int draggedSection = (int) draggedView.getTag(R.string.tagSectionNum);

                if (draggedSection == -1) {
                    AppGridAdapter2 gridAdapter = (AppGridAdapter2) draggedView.getTag(R.string.tagAdapter);

                    if (sections.get(position).items.equals(gridAdapter.items)) {
                        appsAdapter.hideFolderChild(view, (int) ((View) dragEvent.getLocalState()).getTag(R.string.tagPositionNum));
                    }
                } else {
                    AppGridAdapter.CellViewHolder draggedViewHolder = (AppGridAdapter.CellViewHolder) draggedView.getTag(R.string.tagViewHolder);
                    AppGroup draggedGroup = draggedViewHolder.section;
                    AppGroup containerSection = ((AppGridAdapter.CellViewHolder) view.getTag(R.string.tagViewHolder)).section;
                    if (draggedGroup != null && containerSection != null && draggedGroup.equals(containerSection)) {
                        view.setVisibility(View.INVISIBLE);
                    }
                }
            }
        } catch (ClassCastException | NullPointerException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Moves dragged Cell to position specified by new view cell tag
     *
     * @param cellDraggedOn cell holding new position to which dragged cell must be moved
     * @param event         event containing reference to dragged cell
     */
    private void moveDraggedCell(View cellDraggedOn, DragEvent event, boolean showAnimation) {
        View draggedView = (View) event.getLocalState();
        int draggedPosition = positionOf(draggedView);
        int draggedSection = (int) draggedView.getTag(R.string.tagSectionNum);
        int hoverPosition = positionOf(cellDraggedOn);
        int hoverSection = (int) cellDraggedOn.getTag(R.string.tagSectionNum);

        // Coming from another grid, the dragged cell has no slot here, so the first empty slot is
        // swapped into the hovered position. For example, item counts [2,1,0,3] with hover 1 give
        // emptySlot 2 and swap(2,1), leaving the empty group at 1. Nothing moves if no slot is
        // empty or the hovered cell is already empty.
        if (draggedSection != hoverSection) {
            int emptySlot = findEmptySlot();

            if (emptySlot != -1 && sections.get(hoverPosition).items.size() != 0) {
                swapCells(emptySlot, hoverPosition, showAnimation);
            }

            if (sectionId == -2) {
                appsAdapter.listener.onPositionSelected(hoverPosition);
            }
        } else {
            // Same grid: the two positions are exchanged; hovering over the dragged cell's own
            // slot does nothing.
            if (draggedPosition != hoverPosition) {
                swapCells(draggedPosition, hoverPosition, showAnimation);
            }
        }
    }

    /**
     * dropApp - drops cell app from one position to anohter
     */
    private void dropDraggedView(View hoveredView, DragEvent event, int targetPosition, boolean shouldDropOnFolder) {
        // targetPosition indexes this listener's sections; for a background drop it is
        // MainActivity.sEmptyCellIndex.
        Logger.debug("dropApp");
        View draggedView = (View) event.getLocalState();

        if (hoveredView == null || draggedView == null) {
            Logger.debug("backgroundView == null || draggedView == null");
            return;
        }

        // An INVISIBLE hovered view is the origin hidden at DRAG_STARTED, so dropping on it only
        // shows it again and does not restart wobbling.
        if (hoveredView.getVisibility() == View.INVISIBLE) {
            hoveredView.setVisibility(View.VISIBLE);
        } else {
            Object draggedHolder = draggedView.getTag(R.string.tagViewHolder);

            int draggedSection = (Integer) draggedView.getTag(R.string.tagSectionNum);
            boolean bgIsEmpty = sections.get(targetPosition).items.size() == 0;

            if (!bgIsEmpty) {
                Logger.debug("dropApp1, poistion: " + targetPosition);
                // A dragged cell holding more than one item is not dropped onto an occupied cell,
                // and the method returns before wobbling restarts. Holders of other types, such as
                // folder children, skip this check.
                if ((draggedHolder instanceof AppGridAdapter.CellViewHolder) && ((AppGridAdapter.CellViewHolder) draggedHolder).section.items.size() > 1) {
                    return;
                }
                // Without a centre-zone hover, a drop on an occupied cell changes no data here.
                if (shouldDropOnFolder) {
                    finishDrop(hoveredView, draggedView, draggedSection);
                }
            } else {
                handlePulledCell(hoveredView, draggedView, draggedHolder, draggedSection);
            }

            // stop wobbling the app icons
            appsAdapter.restartWobble();

            // restart dock wobbling
            MainActivity mainActivity = (MainActivity) draggedView.getContext();
            mainActivity.restartDockWobble();
        }
    }

    /**
     * Moves the dragged cell's apps into the empty hovered cell and gives it the dragged cell's name
     */
    private void handlePulledCell(View hoverView, View draggedView, Object viewHolder, int draggedSection) {
        String folderText;

        // Only a drop from another grid changes data; a same-grid drop on an empty cell stops
        // after this flag. The new name is whatever the helper returns, which is an empty string
        // when no folder adapter is found.
        AppGridAdapter.editable = false;
        int hoverSection = (Integer) hoverView.getTag(R.string.tagSectionNum);
        if (draggedSection != hoverSection) {
            int hoverPosition = positionOf(hoverView);
            int draggedPosition = positionOf(draggedView);
            AppGroup appSection = sections.get(hoverPosition);
            if (draggedSection == -1) {
                folderText = pullFolderItem(hoverView, draggedView, hoverPosition, draggedPosition);
            } else {
                folderText = handlePulledApp(hoverView, draggedView, viewHolder, draggedSection, hoverPosition, draggedPosition, appSection);
            }
            appSection.setName(folderText);
        }
    }

    private String handlePulledApp(View hoverView, View draggedView, Object viewHolder, int draggedSection, int hoverPosition, int draggedPosition, AppGroup appSection) {
        Logger.debug("handlePulledCellIsAnApp");
        String folderText;
        AppGridAdapter.scaleView(hoverView, -1, 150);
        AppGridAdapter draggedAdapter = (AppGridAdapter) draggedView.getTag(R.string.tagAdapter);
        AppGroup appGroup = draggedAdapter.items.get(draggedPosition);
        folderText = appGroup.getName();
        // The item list moves by reference; giving the source a new empty list keeps the two
        // groups from sharing one list.
        appSection.items = appGroup.items;
        appGroup.items = new ArrayList<>(0);
        appGroup.setName(null);
        if (draggedSection == -2) {
            ((MainActivity) hoverView.getContext()).refreshDock();
        } else {
            draggedAdapter.notifyItemChanged(draggedPosition);
        }

        this.appsAdapter.notifyItemChanged(hoverPosition);

        // Blanks the dragged holder's label and icon so the old image does not linger before the
        // source rebinds.
        if (viewHolder instanceof AppGridAdapter.CellViewHolder && (((AppGridAdapter.CellViewHolder) viewHolder).iconView) != null) {
            ((AppGridAdapter.CellViewHolder) viewHolder).labelView.setText("");
            ((AppGridAdapter.CellViewHolder) viewHolder).iconView.setImageDrawable(null);
        }
        return folderText;
    }

    private String pullFolderItem(View hoverView, View draggedView, int hoverPosition, int draggedPosition) {
        String folderText;
        AppGridAdapter.scaleView(hoverView, -1, 150);

        if (draggedView == null) {
            folderText = "";
        } else {
            Object draggedAdapter = draggedView.getTag(R.string.tagAdapter);
            //  Pull out item from folder
            if (draggedAdapter == null || !(draggedAdapter instanceof AppGridAdapter2)) {
                folderText = "";
            } else {
                AppGridAdapter2 draggedAdapter2 = (AppGridAdapter2) draggedView.getTag(R.string.tagAdapter);
                folderText = draggedAdapter2.folderTitle;

                // draggedPosition is the child's layout position in the folder grid; when it is
                // out of range nothing moves, but the folder title is still returned.
                if (draggedPosition < draggedAdapter2.items.size()) {
                    AppItem appItem = draggedAdapter2.items.remove(draggedPosition);
                    sections.get(hoverPosition).items.add(appItem);
                    // rebind the folder cell
                    View folderCell = draggedAdapter2.gridView.sourceView;
                    AppGridAdapter folderCellAdapter = (AppGridAdapter) folderCell.getTag(R.string.tagAdapter);
                    AppGridAdapter.CellViewHolder folderHolder = (AppGridAdapter.CellViewHolder) folderCell.getTag(R.string.tagViewHolder);
                    folderCellAdapter.bindFolder(folderHolder, folderHolder.section);

                    // When the folder belongs to another adapter, this whole adapter is refreshed;
                    // otherwise only the target position is.
                    if (!folderCellAdapter.equals(appsAdapter)) {
                        this.appsAdapter.notifyDataSetChanged();
                    } else {
                        this.appsAdapter.notifyItemChanged(hoverPosition);
                    }
                }
            }
        }
        return folderText;
    }


    private void finishDrop(View hoverView, View draggedView, int draggedSection) {
        // Runs before any refresh, so the redraws below show its result.
        PageDataManager.moveAppBetweenViews(draggedView, hoverView);

        // For a folder child the source to redraw is the folder cell, reached through the folder
        // adapter's sourceView; a tag that is not an AppGridAdapter2 skips the rebind.
        if (draggedSection == -1) {
            Object objectAdapter = draggedView.getTag(R.string.tagAdapter);
            if (objectAdapter instanceof AppGridAdapter2) {
                View folderCell = ((AppGridAdapter2) objectAdapter).gridView.sourceView;
                AppGridAdapter folderCellAdapter = (AppGridAdapter) folderCell.getTag(R.string.tagAdapter);

                AppGridAdapter.CellViewHolder holder = (AppGridAdapter.CellViewHolder) folderCell.getTag(R.string.tagViewHolder);
                folderCellAdapter.bindFolder(holder, holder.section);
            }
        } else {
            // The source cell, emptied or reduced, on this page, another page or the dock.
            ((AppGridAdapter) draggedView.getTag(R.string.tagAdapter)).notifyItemChanged(positionOf(draggedView));
        }

        int hoverPosition = positionOf(hoverView);
        this.appsAdapter.notifyItemChanged(hoverPosition);
        AppGridAdapter.scaleView(hoverView, -1, 150);
        // Flips rather than sets the flag; the DROP case in onDrag then forces it back to true.
        AppGridAdapter.editable = !AppGridAdapter.editable;
    }

    public void dropOnBackground(DragEvent dragEvent) {
        // backgroundView must be set first; when it is null, dropDraggedView returns without
        // changing anything. A folder drop is never requested from here.
        dropDraggedView(backgroundView, dragEvent, MainActivity.sEmptyCellIndex, false);
    }

    /**
     * The cell's position as laid out now: swapCells moves views without rebinding them, so the
     * tagPositionNum written at bind can be stale.
     */
    private static int positionOf(View cell) {
        return ((RecyclerView.ViewHolder) cell.getTag(R.string.tagViewHolder)).getLayoutPosition();
    }

    private int findEmptySlot() {
        // Returns the first position whose group has no items, or -1 when none is empty or the
        // list itself is empty.
        int result = -1;
        for (int i = 0; i < sections.size(); ++i) {
            if (sections.get(i).items.size() == 0) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * @param oldPos     position of dragged item
     * @param newPos     position of item to be swapped with
     * @param showAnimation
     * @return true if swap was successful
     */
    private boolean swapCells(int oldPos, int newPos, boolean showAnimation) {
        boolean success = true;
        // check bounds  i.e. if any of the position is greater than last cell
        if (oldPos < sections.size() && newPos < sections.size()) {
            Collections.swap(sections, oldPos, newPos);
            Logger.debug("showAnimation: " + showAnimation);
            // Static flag read by the item animator; it is set before the notifications so that
            // these moves use it.
            ToggleableItemAnimator.moveAnimationDisabled = !showAnimation;
            // Collections.swap exchanges two entries, but notifyItemMoved describes a shift, so
            // two moves are sent. For old 2 and new 5, move(2,5) shifts 3..5 to 2..4 and leaves
            // the former 5 at 4; move(4,2) then returns it to 2. For neighbours such as 2 and 3,
            // the second call is move(2,2) and changes nothing.
            appsAdapter.notifyItemMoved(oldPos, newPos);
            if (oldPos < newPos) {
                appsAdapter.notifyItemMoved(newPos - 1, oldPos);
            } else {
                appsAdapter.notifyItemMoved(newPos + 1, oldPos);
            }

        } else { // out of bounds
            success = false;
        }

        return success;
    }
}
