/*
 * Shows a folder's app items as a grid in a RecyclerView, with empty padding cells and, when ad
 * data is available, a final row of three offer cells. The constructor compacts the shared item
 * list so unlocked items come first. getItemCount works out the padded cell count, and
 * getItemViewType maps each position to a cell type that picks a layout in onCreateViewHolder and
 * a binding branch in onBindViewHolder. Attached item views are tracked so edit-mode wobble
 * animators can be paused, resumed or used for a removal animation. Clicks, long clicks and
 * remove-icon taps go to CellViewHolder, which launches apps, opens offers, starts a drag or
 * reports to ItemActionListener.
 */
package com.talterio.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talterio.R;
import com.talterio.model.AppItem;
import com.talterio.helpers.AnimationHelper;
import com.talterio.helpers.ThemeUtils;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.ScreenHelper;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.datamanager.ads.AdOffer;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.customviews.CustomBoosterView;
import com.talterio.ui.customviews.EnlargeFolderView;
import com.talterio.ui.customviews.recyclerview.CachedViewDragShadowBuilder;
import com.talterio.ui.transform.picasso.RoundedPaletteTransformation;
import com.talterio.ui.widgets.WidgetSettings;
import com.talterio.ui.widgets.weather.CustomWeatherView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Grid recycler view adapter
 */
public class AppGridAdapter2 extends RecyclerView.Adapter<AppGridAdapter2.CellViewHolder> {

    /**
     * Adapter cell types 1 to 9. Special cells use item.position values 100 to 105 directly as
     * their view type, so those must stay clear of this range.
     */
    private static final int VIEW_TYPE_REGULAR_HAS_X = 2;
    private static final int VIEW_TYPE_EMPTY = 3;
    private static final int VIEW_TYPE_REGULAR = 1;
    private static final int VIEW_TYPE_BADGE = 4;
    private static final int VIEW_TYPE_BADGE_HAS_X = 5;
    public static final int VIEW_TYPE_FOLDER_LEFT = 6;
    public static final int VIEW_TYPE_FOLDER_MIDDLE = 7;
    public static final int VIEW_TYPE_FOLDER_RIGHT = 8;
    private static final int VIEW_TYPE_FOLDER_PROGRESS = 9;

    /**
     * Read once in the constructor, so a later change to the badge preference only takes effect in
     * a new adapter.
     */
    private final boolean badgesEnabled;
    /**
     * Preference key whose int value picks the edit-mode animator style in initIconAnimation.
     */
    private String editAnimationKey;
    /**
     * The caller's own list, not a copy; fillHoles reorders it in place, and the holders read it
     * by adapter position.
     */
    public final ArrayList<AppItem> items;
    public EnlargeFolderView gridView;
    /**
     * Static, so it is shared by every instance of this adapter. onViewDetachedFromWindow sets it
     * to false, which stops the scale pulse on all later binds until other code sets it back.
     */
    public static boolean animationsEnabled = true;
    private final int columnCount;
    /**
     * Item views currently on screen, added on attach and removed on recycle. pauseAnimations,
     * resumeAnimations and animateRemove walk this list.
     */
    private ArrayList<View> attachedViews = new ArrayList<>();
    private ItemActionListener listener;
    /**
     * Count of unlocked items, written by getItemCount. getItemViewType reads it before calling
     * getItemCount, so it depends on a count having been taken first.
     */
    private int visibleCount;
    /**
     * Stays null when no dataListener was given; otherwise fetched once for the FOLDER placement
     * and never refreshed.
     */
    private ArrayList<AdOffer> offers;
    /**
     * When non-null, positions past the visible items are handled by the footer branch of
     * getItemViewType.
     */
    private AdManager.AdCategory dataListener;
    public String folderTitle;

    public AppGridAdapter2(Context context, ArrayList<AppItem> items, EnlargeFolderView gridView,
                           ItemActionListener listener, AdManager.AdCategory dataListener, String title) {
        this.items = items;
        // Must run before the first getItemCount, because counts and view types assume all
        // unlocked items sit before any locked one.
        fillHoles();
        this.gridView = gridView;
        this.listener = listener;
        this.dataListener = dataListener;
        this.folderTitle = title;
        editAnimationKey = gridView.getContext().getString(R.string.key_edit_animation);
        badgesEnabled = PreferenceUtils.getBooleanResource(R.string.key_badges, true);
        columnCount = ScreenParams.getColumns();
        if (dataListener != null) {
            // An empty list is treated the same as null by getItemCount and getItemViewType, so no
            // footer row is added.
            offers = AdManager.getAdsForPlacement(context, AdManager.AdPlacement.FOLDER, dataListener);
        }
    }

    /**
     * Repeatedly swaps a locked item that comes before an unlocked one with the last unlocked item
     * until no locked item precedes an unlocked one. For [L, U1, U2], index 0 is swapped with
     * index 2, giving [U2, U1, L], so the order of unlocked items is not kept. The loop ends
     * because each swap moves one unlocked item earlier.
     */
    private void fillHoles() {
        while (firstHoleIndex() >= 0) {
            Logger.debug("getFirstHole(): " + firstHoleIndex());
            Logger.debug("getLastNotHole(): " + lastNonHoleIndex());
            swapItems(firstHoleIndex(), lastNonHoleIndex());
        }
    }

    private void swapItems(int firstHole, int lastNotHole) {
        AppItem temp = items.get(firstHole);
        items.set(firstHole, items.get(lastNotHole));
        items.set(lastNotHole, temp);
    }

    /**
     * Returns -1 only when every item is locked, and in that case firstHoleIndex also returns -1,
     * so fillHoles never swaps with -1.
     */
    private int lastNonHoleIndex() {
        for (int i = items.size() - 1; i > -1; i--) {
            AppItem item = items.get(i);
            if (!item.locked) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the last locked index in the run just before the first unlocked item that follows a
     * locked one, or -1 if there is none. For [U, L, L, U] it returns 2, not 1.
     */
    private int firstHoleIndex() {
        int firstHole = -1;
        for (AppItem item : items) {
            if (firstHole >= 0 && !item.locked) {
                return firstHole;
            }
            // indexOf matches with equals, so an item equal to an earlier entry reports that
            // earlier index.
            firstHole = item.locked ? items.indexOf(item) : firstHole;
        }
        return -1;
    }

    /**
     * Counts only unlocked items, so trailing locked items get no cells. With offers, the count is
     * padded up to a full row of three and then one offer row is added.
     */
    @Override
    public int getItemCount() {
        visibleCount = 0;
        for (AppItem item : items) {
            if (!item.locked) {
                visibleCount++;
            }
        }
        int extra = 0;
        if (offers != null && offers.size() != 0) {
            // Padding needed to reach a multiple of 3: remainder 1 needs 2 more cells, remainder 2
            // needs 1. For example, 5 visible items give remainder 2, so 1 padding cell and 5 + 3
            // + 1 = 9 cells.
            extra = visibleCount % 3 == 1 ? 2 : visibleCount % 3 == 2 ? 1 : 0;
            // Fewer than 4 visible items gets one extra empty row. For example, 2 visible items
            // give 1 + 3 = 4 padding cells and 2 + 3 + 4 = 9 cells. The total stays a multiple of
            // 3, so the offer row starts a grid row.
            extra = visibleCount < 4 ? extra + 3 : extra;
            extra = visibleCount + 3 + extra;
        } else {
            extra = visibleCount;
        }
        return extra;
    }

    /**
     * Past the visible items, only the last three positions get folder types; earlier padding
     * positions are EMPTY. Inside the items, a locked item is EMPTY, a nonzero item.position is
     * used as the type itself, and otherwise the badge preference plus the item's flags choose a
     * badge or regular type.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        if (dataListener != null && position >= visibleCount) {
            if (position < getItemCount() - 3) {
                return VIEW_TYPE_EMPTY;
            }
            if (offers != null && offers.size() != 0) {
                // Because getItemCount is a multiple of 3, the last three positions fall on
                // remainders 0, 1 and 2, which gives left, middle and right in that order.
                switch (position % 3) {
                    case 0:
                        return VIEW_TYPE_FOLDER_LEFT;
                    case 1:
                        return VIEW_TYPE_FOLDER_MIDDLE;
                    default:
                        return VIEW_TYPE_FOLDER_RIGHT;
                }
            } else {
                // With no offers, the footer row puts a progress cell in the middle column and
                // empty cells on either side.
                switch (position % 3) {
                    case 0:
                        return VIEW_TYPE_EMPTY;
                    case 1:
                        return VIEW_TYPE_FOLDER_PROGRESS;
                    case 2:
                        return VIEW_TYPE_EMPTY;
                }
                return VIEW_TYPE_EMPTY;
            }
        } else {
            AppItem item = items.get(position);
            if (item.locked) {
                viewType = VIEW_TYPE_EMPTY;
            } else if (item.position != 0) {
                viewType = item.position;
            } else if (!item.selected && item.visible && badgesEnabled) {
                viewType = item.installed ? VIEW_TYPE_BADGE : VIEW_TYPE_BADGE_HAS_X;
            } else {
                viewType = item.installed ? VIEW_TYPE_REGULAR : VIEW_TYPE_REGULAR_HAS_X;
            }
        }
        return viewType;
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Used by 104 and 105 as well; every unlisted type, including VIEW_TYPE_REGULAR, falls to
        // the default regular layout below.
        int layout = R.layout.cell_item_shuffle;
        switch (viewType) {
            case 103:
                layout = R.layout.cell_item_boost;
                break;
            case 104:
                layout = R.layout.cell_item_shuffle;
                break;
            case 105:
                layout = R.layout.cell_item_shuffle;
                break;
            case VIEW_TYPE_REGULAR_HAS_X:
                layout = R.layout.cell_item_regular_x;
                break;
            case VIEW_TYPE_EMPTY:
                layout = R.layout.cell_item_empty;
                break;
            case VIEW_TYPE_BADGE:
                layout = R.layout.cell_item_badge;
                break;
            case VIEW_TYPE_BADGE_HAS_X:
                layout = R.layout.cell_item_badge_x;
                break;
            case 100:
                layout = R.layout.cell_item_calendar;
                break;
            case 101:
                layout = R.layout.cell_item_clock;
                break;
            case 102:
                layout = R.layout.cell_item_weather;
                break;
            case VIEW_TYPE_FOLDER_LEFT:
                layout = R.layout.folder_item_left;
                break;
            case VIEW_TYPE_FOLDER_MIDDLE:
                layout = R.layout.folder_item_middle;
                break;
            // The right offer cell reuses the middle layout; only the offer index and delay in
            // onBindViewHolder differ.
            case VIEW_TYPE_FOLDER_RIGHT:
                layout = R.layout.folder_item_middle;
                break;
            case VIEW_TYPE_FOLDER_PROGRESS:
                layout = R.layout.cell_item_progress_bar;
                break;
            default:
                layout = R.layout.cell_item_regular;
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new CellViewHolder(itemView, viewType);
    }

    @Override
    public void onViewRecycled(CellViewHolder holder) {
        // Recycled views leave the tracked list, so later animator loops skip views that are no
        // longer bound.
        attachedViews.remove(holder.itemView);
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewAttachedToWindow(CellViewHolder holder) {
        // A view can be attached again without being recycled, so the check keeps it from being
        // listed twice.
        if (!attachedViews.contains(holder.itemView)) {
            attachedViews.add(holder.itemView);
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        // Uses the holder's current adapter position instead of the passed one.
        position = holder.getAdapterPosition();
        AppItem item = null;
        if (position < items.size()) {
            item = items.get(position);
        } else {
            int viewType = getItemViewType(position);
            // Padding positions past the list are EMPTY and have nothing to bind. Folder and
            // progress types go on with a null item.
            if (viewType < VIEW_TYPE_FOLDER_LEFT) {
                return;
            }
        }
        // animateRemove finds a cell by this item tag, and the position tag goes with the view
        // into drag handling.
        holder.itemView.setTag(R.string.tag_app_data, item);
        holder.itemView.setTag(R.string.tagPositionNum, position);
        if (holder.labelView != null) {
            holder.labelView.setTextColor(ThemeUtils.textColor);
        }
        int viewType = getItemViewType(position);
        AdOffer offer = null;
        switch (viewType) {
            case 102:
                // The weather view is refreshed on every bind from the shared WidgetSettings
                // values.
                holder.weatherView.showWeather(WidgetSettings.index, WidgetSettings.emptyLabel, 1500);
                holder.labelView.setText(item.title);
                break;
            case 100:
                holder.labelView.setText(item.title);
                // Shows today's abbreviated month name and two-digit day in the device locale, for
                // example "Mar" and "07".
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
                holder.monthView.setText(dateFormat.format(calendar.getTime()));
                holder.dayView.setText(dayFormat.format(calendar.getTime()));
                break;
            case 101:
                holder.labelView.setText(item.title);
                break;
            case 103:
                holder.labelView.setText(item.title);
                break;
            case 104:
                holder.labelView.setText(item.title);
                break;
            case 105:
                // A fresh random ad is picked on each bind, and its title and image URL overwrite
                // the item's own fields, so the item keeps the last ad shown.
                offer = AdManager.getRandomAd(holder.itemView.getContext());
                if (offer != null) {
                    holder.itemView.setTag(R.string.tag_offer, offer);
                    item.title = offer.getTitle();
                    item.iconUri = offer.getImageUrl();
                    holder.labelView.setText(item.title);
                    Picasso.with(holder.itemView.getContext()).load(Uri.parse(item.iconUri)).into(holder.iconView);
                }
                break;
            // Falls through into the right-cell code. Only the left cell takes the first offer
            // here, with a 200 ms fade-in.
            case VIEW_TYPE_FOLDER_MIDDLE:
            case VIEW_TYPE_FOLDER_LEFT:
                if (offers != null && viewType == VIEW_TYPE_FOLDER_LEFT) {
                    offer = offers.get(0);
                    holder.iconView.animate().alpha(1).setStartDelay(200).setDuration(300).start();
                    holder.labelView.animate().alpha(1).setStartDelay(200).setDuration(300).start();
                }
            case VIEW_TYPE_FOLDER_RIGHT:
                if (offers != null) {
                    if (offer == null) {
                        // the middle cell shows the second offer, the right cell the third
                        int index = viewType == VIEW_TYPE_FOLDER_RIGHT ? 2 : 1;
                        // With fewer offers than this cell's index, the cell is left as inflated,
                        // with no offer tag, title or image.
                        if (offers.size() <= index) {
                            break;
                        }
                        offer = offers.get(index);
                        holder.iconView.animate().alpha(1).setStartDelay(400).setDuration(300).start();
                        holder.labelView.animate().alpha(1).setStartDelay(400).setDuration(300).start();
                    }
                    // Middle and right cells fade in after 400 ms, so the three offers appear left
                    // to right.
                    holder.itemView.animate().alpha(1).setDuration(400).start();
                    holder.itemView.setTag(R.string.tag_offer, offer);
                    holder.labelView.setText(offer.getTitle());
                    String imgUrl = offer.getImageUrl();
                    if (imgUrl != null) {
                        Picasso.with(holder.itemView.getContext()).load(Uri.parse(imgUrl))
                                .transform(new RoundedPaletteTransformation(20, 5)).into(holder.iconView);
                    }
                }
                break;
            // Falls through into VIEW_TYPE_BADGE after setting the remove icon and the new marker,
            // so the badge count and icon are bound for both types.
            case VIEW_TYPE_BADGE_HAS_X:
                if (holder.removeIcon != null) {
                    holder.removeIcon.setVisibility(MainActivity.sEditMode ? View.VISIBLE : View.INVISIBLE);
                    // onRemoveClicked reads this package name back from the remove icon's tag.
                    holder.removeIcon.setTag(item.packageName);
                }
                if (items.get(position).selected) {
                    holder.newIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.newIcon.setVisibility(View.INVISIBLE);
                }
            case VIEW_TYPE_BADGE:
                // Badge text is looked up by package name on each bind.
                holder.badgeCountView.setText(ScreenHelper.getBadgeText(item.packageName));
                if (item != null && item.title != null) {
                    bindIcon(holder, item);
                }
                break;
            // Falls through into VIEW_TYPE_REGULAR after the remove icon and new marker are set.
            case VIEW_TYPE_REGULAR_HAS_X:
                if (holder.removeIcon != null) {
                    holder.removeIcon.setVisibility(MainActivity.sEditMode ? View.VISIBLE : View.INVISIBLE);
                    holder.removeIcon.setTag(item.packageName);
                }
                if (items.get(position).selected) {
                    holder.newIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.newIcon.setVisibility(View.INVISIBLE);
                }
            case VIEW_TYPE_REGULAR:
                item = items.get(position);
                if (item != null && item.title != null) {
                    bindIcon(holder, item);
                }
                break;
        }

        // Only holders that created an animator take part in edit mode. The animator runs while
        // edit mode is on; otherwise it is ended and the view is reset from any partial wobble.
        if (holder.iconAnimator != null) {
            if (MainActivity.sEditMode) {
                if (!holder.iconAnimator.isRunning()) {
                    holder.iconAnimator.start();
                }
            } else {
                holder.iconAnimator.end();
                AnimationHelper.resetView(holder.itemView);
            }
            // Sets each animated cell to the full width and the pager height from ScreenParams.
            TableRow.LayoutParams lp = new TableRow.LayoutParams(
                    TableRow.LayoutParams.MATCH_PARENT, ScreenParams.getPagerHeightPx());
            holder.itemView.setLayoutParams(lp);
        }
    }

    /**
     * System items load their icon as is. Other items load as is when selectable, or else with the
     * rounded palette transform sized from the corner and padding dimensions, and then get the
     * pulse and the new marker state. Both paths set the label last.
     */
    private void bindIcon(CellViewHolder holder, AppItem item) {
        if (item.system) {
            Picasso.with(holder.iconView.getContext()).load(Uri.parse(item.iconUri)).into(holder.iconView);
            if (animationsEnabled) {
                AnimationHelper.animateScale(holder.iconView, 0.8f, 0.8f, 400);
            }
        } else {
            int roundedSize = (int) holder.iconView.getContext().getResources().
                    getDimension(R.dimen.default_icon_round_corners);
            int padding = (int) holder.iconView.getContext().getResources().
                    getDimension(R.dimen.default_item_padding);
            // Selectable items skip the rounded transform.
            if(item.selectable){
                Picasso.with(holder.iconView.getContext()).load(Uri.parse(item.iconUri)).
                        into(holder.iconView);
            } else {
                Picasso.with(holder.iconView.getContext()).load(Uri.parse(item.iconUri)).
                        transform(new RoundedPaletteTransformation(roundedSize, padding)).into(holder.iconView);
            }
            pulseView(holder.iconView);
            // newIcon is null-checked only in the hide branch, so a selected item needs a layout
            // that has the new marker.
            if(item.selected){
                holder.newIcon.setVisibility(View.VISIBLE);
            } else if (holder.newIcon != null) {
                holder.newIcon.setVisibility(View.INVISIBLE);
            }
        }
        holder.labelView.setText(item.title);
    }

    /**
     * The scale pulse runs only while the shared animationsEnabled flag is true.
     */
    private void pulseView(View view) {
        if (animationsEnabled) {
            AnimationHelper.animateScale(view, 0.8f, 0.8f, 400);
        }
    }

    /**
     * Builds the animator once per holder; later calls do nothing. The holder constructor calls it
     * before any bind, and the style comes from preferences with 0 as the default.
     */
    private void initIconAnimation(CellViewHolder holder, int position) {
        int editAnimationStyle = PreferenceUtils.getInt(editAnimationKey, 0);
        if (holder.iconAnimator == null) {
            holder.iconAnimator = AnimationHelper.createIconAnimator(holder.itemView, editAnimationStyle, position);
        }
    }

    /**
     * Shows the remove icon and starts any stopped animator on each attached cell, using the
     * holder stored in the view tag by the holder constructor.
     */
    private void resumeAnimations() {
        for (View v : attachedViews) {
            CellViewHolder viewHolder = (CellViewHolder) v.getTag(R.string.tagViewHolder);
            if (viewHolder != null && viewHolder.iconAnimator != null) {
                if (viewHolder.removeIcon != null) {
                    viewHolder.removeIcon.setVisibility(View.VISIBLE);
                }
                if (!viewHolder.iconAnimator.isRunning()) {
                    viewHolder.iconAnimator.start();
                }
            }
        }
    }

    /**
     * Reverses resumeAnimations: hides remove icons, ends animators and resets views so cells stop
     * in their rest pose.
     */
    public void pauseAnimations() {
        for (View v : attachedViews) {
            CellViewHolder viewHolder = (CellViewHolder) v.getTag(R.string.tagViewHolder);
            if (viewHolder != null && viewHolder.iconAnimator != null) {
                if (viewHolder.removeIcon != null) {
                    viewHolder.removeIcon.setVisibility(View.INVISIBLE);
                }
                viewHolder.iconAnimator.end();
                AnimationHelper.resetView(viewHolder.itemView);
            }
        }
    }

    /**
     * Plays the removal animation on each attached cell whose item equals the given one, then
     * refreshes the grid when it ends. If no such cell is on screen, the grid refreshes at once.
     * Each matching cell triggers its own refresh.
     */
    public void animateRemove(AppItem item) {
        boolean shouldRefresh = true;
        for (final View view : attachedViews) {
            Object tag = view.getTag(R.string.tag_app_data);
            if (tag != null && tag instanceof AppItem) {
                AppItem appItem = (AppItem) tag;
                if (item.equals(appItem)) {
                    shouldRefresh = false;
                    Animator animator = AnimationHelper.createRemovalAnimator(view, 800, 400, 0.2f, 1f, 0f);
                    animator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Restores alpha and scale before the refresh, because the recycled
                            // view may be rebound to another item.
                            view.setAlpha(1f);
                            view.setScaleX(1f);
                            view.setScaleY(1f);
                            notifyDataSetChanged();
                        }
                    });
                    animator.start();
                }
            }
        }
        if (shouldRefresh) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onViewDetachedFromWindow(CellViewHolder holder) {
        // Turns off the static pulse flag for every adapter as soon as any cell leaves the window.
        animationsEnabled = false;
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Looks up only the child views its view type needs and handles item clicks, remove-icon
     * clicks and long clicks.
     */
    public class CellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        public Animator iconAnimator;
        private TextView labelView;
        private ImageView iconView;
        private ImageView newIcon;
        private ImageView removeIcon;
        private TextView badgeCountView;
        private CustomBoosterView boosterView;
        private CustomWeatherView weatherView;
        private TextView dayView;
        private TextView monthView;

        /**
         * Several cases fall through on purpose. 102 reaches 101, VIEW_TYPE_REGULAR_HAS_X reaches
         * the regular case, and VIEW_TYPE_BADGE_HAS_X reaches the badge case. Types that break
         * instead of return get iconView and newIcon looked up after the switch.
         */
        public CellViewHolder(View itemView, int viewType) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // Empty cells keep only the click listeners; their click and long click do nothing
            // else.
            if (viewType == VIEW_TYPE_EMPTY) {
                return;
            }
            labelView = (TextView) itemView.findViewById(R.id.item_app_label);
            itemView.setTag(R.string.tagAdapter, AppGridAdapter2.this);
            // pauseAnimations, resumeAnimations and the long-click path find this holder and
            // adapter through these tags.
            itemView.setTag(R.string.tagViewHolder, this);
            switch (viewType) {
                case 103:
                    boosterView = (CustomBoosterView) itemView;
                    boosterView.initialize();
                    initIconAnimation(this, getAdapterPosition());
                    return;
                case 100:
                    monthView = (TextView) itemView.findViewById(R.id.item_app_month);
                    dayView = (TextView) itemView.findViewById(R.id.item_app_day);
                    initIconAnimation(this, getAdapterPosition());
                    return;
                case 102:
                    // Falls through to 101 so the weather cell also gets an edit animator.
                    weatherView = (CustomWeatherView) itemView.findViewById(R.id.weather_view);
                case 101:
                    initIconAnimation(this, getAdapterPosition());
                    return;
                case 105:
                    iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
                    iconView.setImageBitmap(null);
                    initIconAnimation(this, getAdapterPosition());
                    return;
                // The right offer cell is not listed here; it reaches default and gets its icon
                // after the switch.
                case VIEW_TYPE_FOLDER_MIDDLE:
                case VIEW_TYPE_FOLDER_LEFT:
                    iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
                    newIcon = (ImageView) itemView.findViewById(R.id.icon_new);
                    return;
                case VIEW_TYPE_REGULAR_HAS_X:
                    newIcon = (ImageView) itemView.findViewById(R.id.icon_new);
                    removeIcon = (ImageView) itemView.findViewById(R.id.icon_x);
                    removeIcon.setOnClickListener(this);
                case 104:
                case VIEW_TYPE_REGULAR:
                    initIconAnimation(this, getAdapterPosition());
                    break;
                // initIconAnimation runs again in VIEW_TYPE_BADGE, but the second call does
                // nothing because the animator already exists.
                case VIEW_TYPE_BADGE_HAS_X:
                    removeIcon = (ImageView) itemView.findViewById(R.id.icon_x);
                    removeIcon.setOnClickListener(this);
                    newIcon = (ImageView) itemView.findViewById(R.id.icon_new);
                    initIconAnimation(this, getAdapterPosition());
                case VIEW_TYPE_BADGE:
                    badgeCountView = (TextView) itemView.findViewById(R.id.badge_count_container);
                    iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
                    initIconAnimation(this, getAdapterPosition());
                    return;

                default:
                    break;

            }
            // Types 104, VIEW_TYPE_REGULAR, VIEW_TYPE_REGULAR_HAS_X, the right offer cell and the
            // progress cell reach here; playProgressAnimation depends on the icon found for 104.
            iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
            newIcon = (ImageView) itemView.findViewById(R.id.icon_new);
        }

        /**
         * A tap on the remove icon is handled first, since that icon shares this listener with the
         * cell itself.
         */
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.icon_x) {
                onRemoveClicked(view);
                return;
            }
            int type = getItemViewType();
            Object tag;
            AdOffer offer;
            switch (type) {
                // The offer comes from the tag set during binding; if no ad was found, nothing
                // opens.
                case 105:
                    tag = view.getTag(R.string.tag_offer);
                    if (tag != null && tag instanceof AdOffer) {
                        offer = (AdOffer) tag;
                        AdOffer.openAd(view.getContext(), offer, AdManager.AdPlacement.AD_ICON);
                    }
                    break;
                case 103:
                    boosterView.startBoost(labelView);
                    break;
                case 104:
                    playProgressAnimation(view);
                    break;
                case VIEW_TYPE_FOLDER_MIDDLE:
                case VIEW_TYPE_FOLDER_LEFT:
                case VIEW_TYPE_FOLDER_RIGHT:
                    // Casts the tag without a check, so a cell left unbound for lack of offers
                    // passes null to openAd.
                    offer = (AdOffer) view.getTag(R.string.tag_offer);
                    AdOffer.openAd(view.getContext(), offer, AdManager.AdPlacement.FOLDER);
                    break;
                case VIEW_TYPE_EMPTY:
                    break;

                // App, badge, calendar, clock, weather and progress cells land here. Only
                // positions inside the item list launch anything, so a progress cell past the list
                // just plays the tap animation outside edit mode.
                default:
                    if (!MainActivity.sEditMode) {
                        view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.on_click_gesture));
                    }
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && position > -1 && position < items.size()) {
                        AppItem item = items.get(position);
                        item.launchCount++;
                        listener.onItemLaunch(item.packageName, item.system);
                        // A launch clears the new marker, both on screen and in the item.
                        if (item.selected) {
                            newIcon.setVisibility(View.GONE);
                            item.selected = false;
                        }
                    }
            }
        }

        /**
         * Switches the icon's level-list drawable to level 1 and starts its frame animation; after
         * 2250 ms it goes back to level 0 and shows the shuffle ad. The icon must hold a
         * LevelListDrawable whose level-1 child is an AnimationDrawable.
         */
        private void playProgressAnimation(final View view) {
            iconView.setImageLevel(1);
            AnimationDrawable frameAnimation = (AnimationDrawable) ((LevelListDrawable) iconView.
                    getDrawable()).getCurrent();
            frameAnimation.start();
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iconView.setImageLevel(0);
                    AdManager.showShuffleAd(view.getContext());
                }
            }, 2250);
        }

        private void onRemoveClicked(View view) {
            // Sets the shared flag before the listener runs so the removal does not close the
            // folder.
            MainActivity.sSkipCloseFolder = true;
            String packageName = (String) view.getTag();
            listener.onItemRemove(packageName);
        }


        /**
         * Offer and empty cells consume the long click without dragging. With the lock preference
         * on, it is not consumed. Otherwise the first long click turns on edit mode and the
         * wobble, and any cell with a valid position starts a drag.
         */
        @Override
        public boolean onLongClick(View view) {
            boolean result = false;
            int viewType = getItemViewType();
            if (viewType == VIEW_TYPE_FOLDER_LEFT ||
                    viewType == VIEW_TYPE_FOLDER_MIDDLE ||
                    viewType == VIEW_TYPE_FOLDER_RIGHT ||
                    viewType == VIEW_TYPE_EMPTY) {
                result = true;
            } else if (PreferenceUtils.getBooleanResource(R.string.key_lock, false)) {
                result = false;
            } else {
                // Entering edit mode shows the grid's edit controls, passes the adapter tagged on
                // the grid's source view to startWobbleFlow and starts this adapter's animators.
                if (!MainActivity.sEditMode) {
                    MainActivity.sEditMode = true;
                    gridView.showEditControls();
                    AppGridAdapter adapter = (AppGridAdapter) gridView.
                            sourceView.getTag(R.string.tagAdapter);
                    ((MainActivity) view.getContext()).startWobbleFlow(adapter);
                    AppGridAdapter2.this.resumeAnimations();
                }
                if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                    result = false;
                } else {
                    // The clip label carries the adapter position and the dragged view is the
                    // local state; a section tag of -1 goes with it.
                    view.startDrag(ClipData.newPlainText("" + getAdapterPosition(), ""), new CachedViewDragShadowBuilder(view), view, 0);
                    view.setTag(R.string.tagSectionNum, -1);
                    result = true;
                }
            }
            return result;
        }
    }

    /**
     * Callbacks from cell taps: a remove-icon tap sends the package name from its tag, and a
     * launch sends the package name and whether the item is a system item.
     */
    public interface ItemActionListener {
        public void onItemRemove(String packageName);

        public void onItemLaunch(String packageName, boolean isSystem);
    }
}
