/*
 * Binds one page's list of AppGroup entries to RecyclerView grid cells, where each position
 * becomes an empty slot, a single app, a folder preview or a widget-like cell such as calendar,
 * clock, weather, booster, shuffle or ad. getItemViewType derives a numeric type from the group's
 * size and its first item's flags. onCreateViewHolder turns that type into a layout, and the
 * CellViewHolder constructor looks up that layout's views and registers the root in cellViews.
 * onBindViewHolder then sizes the cell, fills labels, and loads icons through Picasso. cellViews
 * is the shared list that the wobble start and stop methods and animateRemoval walk, and edit mode
 * lives in MainActivity statics that binding, clicks and long clicks all read. Holder clicks and
 * drags report back through ItemActionListener, the drag listener, and the activity.
 */
package com.talterio.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.RecyclerView;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.AnimationHelper;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.ScreenHelper;
import com.talterio.helpers.ThemeUtils;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.helpers.datamanager.ads.AdOffer;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.dragdrop.AppDragListener;
import com.talterio.ui.customviews.CustomBoosterView;
import com.talterio.ui.customviews.EnlargeFolderView;
import com.talterio.ui.customviews.HideAppsFolderView;
import com.talterio.ui.customviews.SquareGridLayout;
import com.talterio.ui.customviews.SquareImageViewS;
import com.talterio.ui.customviews.recyclerview.CachedViewDragShadowBuilder;
import com.talterio.ui.transform.picasso.RoundedPaletteTransformation;
import com.talterio.ui.widgets.WidgetSettings;
import com.talterio.ui.widgets.weather.CustomWeatherView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Random;

/**
 * Cell types are plain ints shared by getItemViewType, onCreateViewHolder, onBindViewHolder and
 * the holder's click code: 0 is empty, 1 an installed app, 2 an app not flagged installed whose
 * cell has a remove icon, 3 a folder, 4 and 5 the badge versions of 1 and 2, and 100 to 105 the
 * calendar, clock, weather, booster, shuffle and ad cells.
 */
public class AppGridAdapter extends RecyclerView.Adapter<AppGridAdapter.CellViewHolder> {

    public static boolean editable = true;
    /**
     * A value of -2 marks the bottom row, which gets its own cell size, icon padding and drag
     * background cell; the number is also tagged onto every bound view and handed to the drag
     * listener.
     */
    public Integer sectionNum;
    public ArrayList<AppGroup> items;
    public ItemActionListener listener;
    public AppDragListener dragListener;

    /**
     * Root views of every non-empty holder this adapter created, added in the holder constructor
     * and not removed when holders are recycled; only clearCellViews empties it.
     */
    private ArrayList<View> cellViews = new ArrayList<>();
    /**
     * Read once in the constructor with default 0, so a later preference change does not reach
     * this adapter; passed to every holder's wobble animator.
     */
    private int editAnimationType;
    /**
     * Also read once; when true, visible unselected single apps get the badge types 4 or 5 in
     * getItemViewType.
     */
    private boolean badgesEnabled;
    /**
     * Holder of the shuffle cell, the only target of wobble(); set when such a holder is created
     * or reattached and cleared when it leaves the window, so it may be null.
     */
    private CellViewHolder wobbleHolder;
    private int pageWidth;

    /**
     * Stores the caller's list itself rather than a copy, and the drag listener is handed that
     * same reference together with the section number.
     */
    public AppGridAdapter(ArrayList<AppGroup> items, ItemActionListener listener, int sectionNum) {
        this.sectionNum = sectionNum;
        this.items = items;
        this.listener = listener;
        editAnimationType = PreferenceUtils.getIntResource(R.string.key_edit_animation, 0);
        badgesEnabled = PreferenceUtils.getBooleanResource(R.string.key_badges, false);
        pageWidth = ScreenHelper.getPageWidth();
        dragListener = new AppDragListener(this, this.items, this.sectionNum);
    }

    /**
     * Positions past the end, empty groups, a single locked item, and groups made only of constant
     * apps all map to the empty type 0. A single item with a non-zero position field returns that
     * field unchanged, which is how the widget types 100 to 105 arise; any other value later
     * inflates the regular layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position >= items.size()) {
            return 0;
        }
        AppGroup curGroup = items.get(position);
        switch (curGroup.items.size()) {
            case 0:
                return 0;
            case 1:
                AppItem item = curGroup.items.get(0);
                if (item.locked) {
                    return 0;
                }
                if (item.position != 0) {
                    return item.position;
                }
                // With badges on, a visible unselected item becomes 4 when installed and 5
                // otherwise; selected or invisible items go on to the checks below.
                if (!item.selected && item.visible && badgesEnabled) {
                    if (item.installed) {
                        return 4;
                    } else {
                        return 5;
                    }
                }
                // The system market app gets badge type 4 again once 172800000 ms, 48 hours, have
                // passed since the stored market click time; the default of -1 makes the
                // difference huge, so a never-clicked market app is badged at once. Example: a
                // time stored 50 hours ago gives 4, one stored 10 hours ago falls through to 1.
                if (item.system && item.packageName.equals(
                        DeviceHelper.getEnglishString(R.string.appMarket))) {
                    if (System.currentTimeMillis()
                            - PreferenceUtils.getLongResource(R.string.key_market_interval, -1L)
                            > 172800000L) {
                        return 4;
                    }
                }
                if (item.installed) {
                    return 1;
                } else {
                    return 2;
                }
            // Two or more items form a folder (3) unless every one of them is a constant app, in
            // which case the cell is empty.
            default:
                if (PageDataManager.allConstantApps(curGroup.items)) {
                    return 0;
                }
                return 3;
        }
    }

    /**
     * Unknown types fall back to the regular app layout. If inflation fails, the error is reported
     * and a bare View stands in, so the holder's view lookups for that type find nothing.
     */
    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId;

        switch (viewType) {
            case 1:
                layoutId = R.layout.cell_item_regular;
                break;
            case 2:
                layoutId = R.layout.cell_item_regular_x;
                break;
            case 3:
                layoutId = R.layout.cell_item_folder;
                break;
            case 4:
                layoutId = R.layout.cell_item_badge;
                break;
            case 5:
                layoutId = R.layout.cell_item_badge_x;
                break;
            case 0:
                layoutId = R.layout.cell_item_empty;
                break;
            case 100:
                layoutId = R.layout.cell_item_calendar;
                break;
            case 101:
                layoutId = R.layout.cell_item_clock;
                break;
            case 102:
                layoutId = R.layout.cell_item_weather;
                break;
            case 103:
                layoutId = R.layout.cell_item_boost;
                break;
            case 104:
                layoutId = R.layout.cell_item_shuffle;
                break;
            case 105:
                layoutId = R.layout.cell_item_ad;
                break;
            default:
                layoutId = R.layout.cell_item_regular;
                break;
        }
        CellViewHolder vh;
        try {
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            vh = new CellViewHolder(v, viewType);
        } catch (InflateException e) {
            ErrorReporter.report(e);
            View v = new View(parent.getContext());
            vh = new CellViewHolder(v, viewType);
        }

        return vh;
    }

    @Override
    public void onViewAttachedToWindow(CellViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A shuffle cell back on screen is the target of wobble() again.
        if (holder.getItemViewType() == 104) {
            wobbleHolder = holder;
        }
    }

    /**
     * Clearing here makes wobble() do nothing while the shuffle cell is scrolled away, instead of
     * animating a detached view.
     */
    @Override
    public void onViewDetachedFromWindow(CellViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder == wobbleHolder) {
            wobbleHolder = null;
        }
    }

    /**
     * Drops every pending callback and message on the RecyclerView's handler, which is the window
     * handler that View.postDelayed on attached cells also uses, so queued cell runnables such as
     * the delayed ad rebind do not run once the adapter is detached.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (recyclerView != null) {
            Handler handler = recyclerView.getHandler();
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        // The holder's current adapter position replaces the parameter, and every later step uses
        // it.
        position = holder.getAdapterPosition();

        if (position == 0) {
            //for setting global styles
            ThemeUtils.init();
        }

        // These tags let the drag listener and click code recover section, position, adapter and
        // type from a view alone.
        holder.itemView.setTag(R.string.tagSectionNum, sectionNum);
        holder.itemView.setTag(R.string.tagPositionNum, position);
        holder.itemView.setTag(R.string.tagAdapter, this);
        holder.itemView.setTag(R.string.tagItemViewType, getItemViewType(position));
        if (holder.xIconView != null) {
            holder.xIconView.setTag(R.string.tagPositionNum, position);
        }
        // The wobble animator is built once per holder from the position at its first bind and
        // kept when the holder is rebound elsewhere; if edit mode is already on, it starts right
        // away.
        if (holder.wobbleAnimator == null) {
            holder.wobbleAnimator = AnimationHelper.createWobble(holder.itemView, editAnimationType, position);
            if (MainActivity.sEditMode) {
                holder.wobbleAnimator.start();
            }
        }

        int viewType = getItemViewType(position);

        //bottom row app padding
        if (sectionNum == -2) {
            // In the bottom row, the cell at the shared empty-cell index becomes the drag
            // listener's background view.
            if ((int) holder.itemView.getTag(R.string.tagPositionNum)
                    == MainActivity.sEmptyCellIndex) {
                dragListener.backgroundView = holder.itemView;
            }

            // The padding comes from an integer resource and goes to whichever view holds this
            // cell type's picture; folders pad their inner grid, and types not listed are left
            // alone.
            int padding = holder.itemView.getContext().getResources()
                    .getInteger(R.integer.default_bottom_app_padding_dp);
            switch (viewType) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 104:

                    SquareImageViewS iconView = holder.itemView.findViewById(R.id.item_app_icon);
                    iconView.setPadding(padding);
                    break;

                case 103:
                    SquareImageViewS boostBgView = holder.itemView.findViewById(R.id.boost_bg_holder);
                    boostBgView.setPadding(padding);
                    break;

                case 101:
                case 100:
                    SquareImageViewS calIcon = holder.itemView.findViewById(R.id.sqare);
                    calIcon.setPadding(padding);
                    break;
                case 3:
                    SquareGridLayout grid = holder.itemView.findViewById(R.id.grid_in_cell);
                    grid.setPadding(padding);
                    break;
            }
        }

        // Runs before the empty-type return, so empty cells get the same size as the others.
        layoutCell(holder);

        //don't do any more assignments for cells with EMPTY type
        if (viewType == 0) {
            return;
        }

        Context ctx = holder.itemView.getContext();
        int cornerRadius = (int) ctx.getResources().getDimension(R.dimen.default_icon_round_corners);
        int itemPadding = (int) ctx.getResources().getDimension(R.dimen.default_item_padding);

        // Apps and widgets read their first item here; a folder reads it too, but folders skip the
        // label switch and go to bindFolder.
        AppGroup curGroup = items.get(position);
        holder.section = curGroup;
        AppItem curItem = curGroup.items.get(0);

        switch (viewType) {
            case 105: {
                // An ad cell writes the offer's title and image URL into the AppItem itself, so
                // the label set next and later binds use them. With no offer available, the
                // position is rebound after one second to try again.
                AdOffer offer = AdManager.getRandomAd(ctx);
                if (offer != null) {
                    holder.itemView.setTag(R.string.tag_offer, offer);
                    curItem.title = offer.getTitle();
                    curItem.iconUri = offer.getImageUrl();
                    Picasso.with(ctx).load(Uri.parse(curItem.iconUri))
                            .transform(new RoundedPaletteTransformation(10,
                                    itemPadding)).into(holder.iconView);
                } else {
                    final int pos = position;
                    holder.itemView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            notifyItemChanged(pos);
                        }
                    }, 1000L);
                }
            }
                //don't break, set labels next
            case 1:
            case 2:
            case 4:
            case 5:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
                // The label color comes from ThemeUtils, which the bind of position 0 initialises.
                if (holder.labelView != null) {
                    holder.labelView.setText(curItem.title);
                    holder.labelView.setTextColor(ThemeUtils.textColor);
                }
                break;
        }

        // Types 1 and 2 break out to the shared icon load below; every other type finishes inside
        // this switch and returns.
        switch (viewType) {
            case 1:
                break;
            case 2:
                // The remove icon shows only in edit mode, and the new marker only while the item
                // is still flagged selected, a flag the click code clears.
                if (holder.xIconView != null) {
                    holder.xIconView
                            .setVisibility(MainActivity.sEditMode ? View.VISIBLE : View.GONE);
                }
                if (curItem.selected) {
                    holder.newIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.newIconView.setVisibility(View.INVISIBLE);
                }
                break;
            case 3:
                bindFolder(holder, curGroup);
                return;
            case 5:
                if (holder.xIconView != null) {
                    holder.xIconView
                            .setVisibility(MainActivity.sEditMode ? View.VISIBLE : View.GONE);
                }
                if (curItem.selected) {
                    holder.newIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.newIconView.setVisibility(View.INVISIBLE);
                }
                //don't break, load the icon next
            case 4:
                // System, selectable, phone, messages and mail icons load as they are, and other
                // apps get the rounded palette transformation. Badge cells return here, so they
                // never get the hidden-app badge.
                holder.badgeView.setText(ScreenHelper.getBadgeText(curItem.packageName));
                if (holder.iconView != null) {
                    if (curItem.system || curItem.selectable
                            || curItem.packageName.equals(ctx.getString(R.string.appPhone))
                            || curItem.packageName.equals(ctx.getString(R.string.appMessages))
                            || curItem.packageName.equals(ctx.getString(R.string.appMail))) {
                        Picasso.with(ctx).load(Uri.parse(curItem.iconUri))
                                .into(holder.iconView);
                    } else {
                        Picasso.with(ctx).load(Uri.parse(curItem.iconUri))
                                .transform(new RoundedPaletteTransformation(cornerRadius, itemPadding))
                                .into(holder.iconView);
                    }
                }
                return;
            case 104:
                // The shuffle icon is loaded only while the view has no drawable, so rebinding
                // does not replace a drawable already showing.
                if(holder.iconView.getDrawable() == null) {
                    Picasso.with(ctx).load(Uri.parse(curItem.iconUri))
                            .into(holder.iconView);
                }
                return;

            case 101:
                Picasso.with(ctx).load(Uri.parse(ThemeUtils.getThemeDrawableUri(R.drawable.ic_clock, ctx)))
                        .into(holder.squareView);
                return;

            case 100:
                if (holder.dayView != null && holder.monthView != null) {

                    // Example for an English locale: the day reads "07", and the second line shows
                    // the weekday such as "Tue" when the calendar preference is on, or the month
                    // such as "Mar" otherwise.
                    Calendar cal = Calendar.getInstance();

                    SimpleDateFormat day = new SimpleDateFormat("dd", Locale.getDefault());
                    holder.dayView.setText(day.format(cal.getTime()));
                    SimpleDateFormat month = new SimpleDateFormat("MMM", Locale.getDefault());
                    SimpleDateFormat dayOfWeek = new SimpleDateFormat("E", Locale.getDefault());

                    if (PreferenceUtils.getBooleanResource(R.string.key_calendar, false)) {
                        holder.monthView.setText(dayOfWeek.format(cal.getTime()));
                    } else {
                        holder.monthView.setText(month.format(cal.getTime()));
                    }
                    int textColor = ThemeUtils.getThemeColor("calendarWidgetTextColor",
                            Color.DKGRAY, ctx);
                    holder.monthView.setTextColor(textColor);
                    holder.dayView.setTextColor(textColor);

                    Picasso.with(ctx).load(Uri.parse(ThemeUtils.getThemeDrawableUri(R.drawable.ic_cal, ctx)))
                            .into(holder.squareView);
                }
                return;

            case 102:
                holder.weatherView.showWeather(WidgetSettings.index,
                        WidgetSettings.emptyLabel, 1500);
                return;
            case 103:
                // The booster view is reset on every bind before its themed background is loaded.
                holder.boosterView.reset();
                showBoostBackground(ctx, holder.boostBgView, R.drawable.icon_booster_bg);
                return;
            default:
                return;
        }

        // Reached only by types 1 and 2. Apps without a title get no icon load; non-system,
        // non-selectable apps are rounded, and the rest load as they are.
        if (curItem.title != null) {
            if (!curItem.system && !curItem.selectable) {
                if (holder.iconView != null) {
                    Picasso.with(ctx).load(Uri.parse(curItem.iconUri))
                            .transform(new RoundedPaletteTransformation(cornerRadius, itemPadding))
                            .into(holder.iconView);
                }
            } else {
                if(curItem.title.equals("Calculator")){
                    Logger.debug("Updated uri for: " + curItem.title + " Resource: " + curItem.iconUri);
                }

                Picasso.with(ctx).load(Uri.parse(curItem.iconUri))
                        .into(holder.iconView);
            }
        }

        //add an extra badge view next to the icon, replacing one an earlier bind added
        View shownBadge = holder.itemView.findViewWithTag("hiddenBadge");
        if (shownBadge != null) {
            ((ViewGroup) holder.itemView).removeView(shownBadge);
        }
        // Only hidden items get the badge. It is anchored by constraints to the app icon and
        // padded on its left and top only, and the root view is cast to ViewGroup to add it.
        if (curItem.hidden) {
            ImageView hiddenBadge = new ImageView(holder.itemView.getContext());
            hiddenBadge.setTag("hiddenBadge");

            ConstraintLayout.LayoutParams params =
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.WRAP_CONTENT,
                            ConstraintLayout.LayoutParams.WRAP_CONTENT);

            int id = holder.itemView.findViewById(R.id.item_app_icon).getId();

            params.bottomToTop = id;
            params.leftToLeft = id;
            params.rightToLeft = id;
            params.topToTop = id;
            int pad = holder.itemView.getResources().getDimensionPixelSize(R.dimen.badge_x_padding);
            hiddenBadge.setPadding(pad, pad, 0, 0);
            ((ViewGroup) holder.itemView).addView(hiddenBadge, params);
        }
    }

    /**
     * Fills a folder cell with its name, a preview grid of up to nine icons padded to exactly nine
     * squares, and low-priority prefetches for every item in the group.
     */
    public void bindFolder(CellViewHolder holder, AppGroup group) {
        if (holder.folderGrid == null) {
            //for some reason folder has been set as a regular app
            try {
                // Re-notifying the whole data set makes the RecyclerView recreate cells with fresh
                // types. RecyclerView throws IllegalStateException when this is called during
                // layout or scrolling, which a call from within a bind can hit, so that case is
                // only reported.
                notifyDataSetChanged();
            } catch (IllegalStateException e) {
                ErrorReporter.report(e);
            }
            return;
        }
        holder.labelView.setText(group.getName());
        holder.labelView
                .setTextColor(ThemeUtils.textColor);

        holder.folderGrid.removeAllViews();
        Context ctx = holder.itemView.getContext();
        int cornerRadius = (int) ctx.getResources().getDimension(R.dimen.default_icon_round_corners);
        int itemPadding = (int) ctx.getResources().getDimension(R.dimen.default_item_padding);

        //first set up views
        int folderLayoutId = R.layout.cell_inside_folder;
        // Caps the preview at nine slots; for example, a group of four gives 4 and a group of
        // twelve gives 9.
        final int childCount = group.items.size() < 9 ? group.items.size() : 9;

        // Sorts the group's own list in place with the usage comparator, which also reorders the
        // model and so changes which item other code reads as first.
        Collections.sort(group.items, AppItem.mUsageComparator);

        //sequentially add unlocked apps that have an icon
        int i = 0;
        // Locked or icon-less items are skipped but still use up one of the counted slots.
        // Example: twelve items with two locked among the first nine show seven icons, and the
        // fill loop then adds two blank squares.
        while (i < childCount && i < group.items.size()) {
            AppItem item = group.items.get(i);
            if (item.locked || item.iconUri == null) {
                i++;
                continue;
            }
            LayoutInflater inflater = LayoutInflater.from(ctx);
            ImageView v = (ImageView) inflater.inflate(folderLayoutId, holder.folderGrid, false);
            holder.folderGrid.addView(v);
            // Icons are decoded at a quarter of the cell width, for example 50 px for a 200 px
            // cell.
            int size = ScreenParams.getItemWidthPx() / 4;
            Picasso.with(ctx).load(Uri.parse(item.iconUri))
                    .centerInside().resize(size, size)
                    .into(v);
            i++;
        }
        //fill up remaining squares
        try {
            // Blank squares keep the preview at nine children; with four unlocked apps, five
            // blanks are added.
            while (holder.folderGrid.getChildCount() < 9) {
                ImageView gridView = (ImageView) LayoutInflater.from(ctx)
                        .inflate(folderLayoutId, holder.folderGrid, false);
                holder.folderGrid.addView(gridView);
            }
        } catch (ConcurrentModificationException e) {
            ErrorReporter.report(e);
        }
        //finally, prefetch icons
        try {
            // Walks all items, not just the nine shown, fetching system icons without a
            // transformation and others with the rounded palette transformation, which warms
            // Picasso's cache for later loads that use the same options.
            for (AppItem item : group.items) {
                if (item.iconUri != null) {
                    if (item.system) {
                        Picasso.with(ctx).load(Uri.parse(item.iconUri))
                                .priority(Picasso.Priority.LOW)
                                .fetch();
                    } else {
                        Picasso.with(ctx).load(Uri.parse(item.iconUri))
                                .priority(Picasso.Priority.LOW)
                                .transform(new RoundedPaletteTransformation(cornerRadius, itemPadding))
                                .fetch();
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            ErrorReporter.report(e);
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Plays a one-off shake on the shuffle cell if it is on screen. When it ends the view is
     * redrawn and all listeners are removed from the finished animation.
     */
    public void wobble() {
        if (wobbleHolder != null) {
            AnimatorSet shakeAnim = AnimationHelper
                    .createShake(wobbleHolder, 800L, 10L,
                            -10.0F, 10.0F,
                            -10.0F, 0.0F);

            shakeAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (wobbleHolder != null && wobbleHolder.itemView != null) {
                        wobbleHolder.itemView.invalidate();
                    }
                    if (animation != null) {
                        animation.removeAllListeners();
                    }
                }
            });
            shakeAnim.start();
        }
    }

    /**
     * Bottom-row cells take the adjusted item width and the pager height, other cells the standard
     * item width and height; a new params object is set on every bind.
     */
    private void layoutCell(CellViewHolder holder) {
        TableRow.LayoutParams params;

        if (sectionNum == -2) {
            params = new TableRow.LayoutParams(
                    ScreenParams.getAdjustedItemWidthPx(),
                    ScreenParams.getPagerHeightPx());
        } else {
            params = new TableRow.LayoutParams(
                    ScreenParams.getItemWidthPx(),
                    ScreenParams.getItemHeightPx());
        }

        holder.itemView.setLayoutParams(params);
    }

    /**
     * Loads the themed drawable for the given resource and sets it as the view's background rather
     * than its image; on failure the background stays as it was.
     */
    private void showBoostBackground(final Context ctx, final ImageView view, final int id) {
        Picasso.with(ctx).load(Uri.parse(ThemeUtils.getThemeDrawableUri(id, ctx)))
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                        final BitmapDrawable drawable = new BitmapDrawable(ctx.getResources(), bitmap);
                        view.setBackgroundDrawable(drawable);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                });
    }

    /**
     * After this, the wobble loops and animateRemoval no longer reach existing holders; only
     * holders created later register again.
     */
    public void clearCellViews() {
        cellViews.clear();
    }

    /**
     * parent is a folder cell root whose holder tag was set in the holder constructor; childId
     * indexes its nine-square preview, and an index with no child is ignored.
     */
    public void hideFolderChild(View parent, int childId) {
        CellViewHolder viewHolder = (CellViewHolder) parent.getTag(R.string.tagViewHolder);
        View child = viewHolder.folderGrid.getChildAt(childId);
        if (child != null) {
            child.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverses hideFolderChild by making every preview square visible again.
     */
    public void showFolderChildren(View parent) {
        CellViewHolder viewHolder = (CellViewHolder) parent.getTag(R.string.tagViewHolder);
        for (int i = 0; i < viewHolder.folderGrid.getChildCount(); i++) {
            View v = viewHolder.folderGrid.getChildAt(i);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passing false to both calls leaves remove icons and layer types as they are, and only ends,
     * resets and restarts each animator.
     */
    public void restartWobble() {
        stopWobbleAnims(false);
        startWobbleAnims(false);
    }

    /**
     * With end true, each cell also gets a hardware layer for the animation and types 2 and 5 show
     * their remove icon; animators already started keep running.
     */
    public void startWobbleAnims(boolean end) {
        for (View v : cellViews) {
            CellViewHolder viewHolder = (CellViewHolder) v.getTag(R.string.tagViewHolder);
            if (end) {
                v.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                if (viewHolder.getItemViewType() == 2
                        || viewHolder.getItemViewType() == 5) {
                    viewHolder.xIconView.setVisibility(View.VISIBLE);
                }
            }
            if (!viewHolder.wobbleAnimator.isStarted()) {
                viewHolder.wobbleAnimator.start();
            }
        }
    }

    /**
     * With end true, the remove icons of types 2 and 5 are hidden and the hardware layer is
     * dropped. Every animator is ended before AnimationHelper.resetView runs on its cell, and
     * views without a holder tag are only logged.
     */
    public void stopWobbleAnims(boolean end) {
        for (View v : cellViews) {
            CellViewHolder viewHolder = (CellViewHolder) v.getTag(R.string.tagViewHolder);
            if (viewHolder != null) {
                if (end) {
                    if (viewHolder.getItemViewType() == 2
                            || viewHolder.getItemViewType() == 5) {
                        viewHolder.xIconView.setVisibility(View.GONE);
                    }
                    v.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                viewHolder.wobbleAnimator.end();
                AnimationHelper.resetView(viewHolder.itemView);
            } else {
                Logger.debug("viewHolder is null, I can't stop wobble!");
            }
        }
    }

    public static void scaleView(View v, Integer direction, int duration) {
        // Scales grow relatively by direction times 0.23. For example, direction 1 adds 0.23 and
        // direction -1 takes 0.23 away. Both calls go to the same property animator.
        v.animate().scaleXBy(direction * (0.23f)).setDuration(duration);
        v.animate().scaleYBy(direction * (0.23f)).setDuration(duration);
    }

    /**
     * Returns the live list, so a caller that changes it also changes what the wobble loops and
     * animateRemoval walk.
     */
    public ArrayList<View> getCellViews() {
        return cellViews;
    }

    /**
     * Removes PageDataManager's pending uninstall package from the app data rather than the
     * package at this position, then empties the group and its name in place. The group stays in
     * the list, so the next bind sees an empty group and gives it type 0.
     */
    public void removeApp(int position) {
        Logger.debug("appRemoved");
        Context ctx = AppContextHolder.getInstance().getContext();

        boolean notifyCategoryChanged = PageDataManager.removePackage(PageDataManager.pendingUninstallPackage,
                ((MyApplication) ctx).getData());
        items.get(position).items.clear();
        items.get(position).setName("");

        animateRemoval(position, notifyCategoryChanged);
    }

    /**
     * Looks for the registered cell whose holder sits at position and plays the remove animation
     * on it, refreshing the view pager when it ends if the category changed. Without such a cell,
     * the pager is refreshed through the first registered view's activity when the category
     * changed, or else the position is simply rebound.
     */
    private void animateRemoval(final int position, final boolean notifyCategoryChanged) {
        boolean noViewFound = true;
        for (final View curView : cellViews) {
            Object holder = curView.getTag(R.string.tagViewHolder);
            //correct view?
            if (holder != null && holder instanceof CellViewHolder
                    && ((CellViewHolder) holder).getAdapterPosition() == position) {
                //yes, correct view
                Animator remove = AnimationHelper.createRemoveAnimation(
                        ((CellViewHolder) holder).itemView, 600L,
                        300L, 1f, new float[]{1f, 1.2f, 1f, 0f});
                remove.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (notifyCategoryChanged) {
                            ((MainActivity) curView.getContext()).updateViewPager();
                        }
                    }
                });
                remove.start();
                noViewFound = false;
            }
        }
        if (noViewFound) {
            if (notifyCategoryChanged) {
                View v = cellViews.get(0);
                if (v != null) {
                    ((MainActivity) v.getContext()).updateViewPager();
                }
            } else {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * In this adapter, remove-icon clicks call onPackageRemoved, launches of system items call
     * onPackageSelected, launches of other apps call onPackageOpened, and dispatchRemove forwards
     * to onPositionRemoved.
     */
    public interface ItemActionListener {
        void onPositionRemoved(int position);

        void onPackageOpened(String packageName);

        void onPositionSelected(int position);

        void onPackageSelected(String packageName);

        void onPackageRemoved(String packageName);
    }

    public void dispatchRemove(int position) {
        listener.onPositionRemoved(position);
    }

    /**
     * A non-static inner class, so it reads the adapter's drag listener, section number, items and
     * cellViews. Each holder stores itself under the view-holder tag, which the adapter methods
     * use to get from a view back to its holder.
     */
    public class CellViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public ImageView iconView;
        public TextView labelView;
        public TextView badgeView;
        public TextView dayView;
        public TextView monthView;
        public ImageView squareView;
        public Animator wobbleAnimator;
        public ImageView xIconView;
        public GridLayout folderGrid;
        public AppGroup section;
        public ImageView boostBgView;

        public ImageView newIconView;
        private CustomBoosterView boosterView;
        private CustomWeatherView weatherView;

        public CellViewHolder(View v, int viewType) {
            super(v);

            v.setOnDragListener(dragListener);
            v.setOnClickListener(this);
            v.setTag(R.string.tagViewHolder, this);

            // Empty cells stop here with no long click and no click sound, and they are not added
            // to cellViews, so the wobble and removal loops skip them.
            if (viewType == 0) {
                v.setSoundEffectsEnabled(false);
                return;
            }
            v.setOnLongClickListener(this);
            labelView = v.findViewById(R.id.item_app_label);

            // Type 5 falls through into 4, and type 2 into 1, so the remove-icon variants also
            // pick up the badge and icon views.
            switch (viewType) {
                case 3:
                    folderGrid = v.findViewById(R.id.grid_in_cell);
                    break;
                case 5:
                    xIconView = v.findViewById(R.id.icon_x);
                    xIconView.setOnClickListener(this);
                    newIconView = v.findViewById(R.id.icon_new);
                case 4:
                    badgeView = v.findViewById(R.id.badge_count_container);
                    // Small badges are used when a bottom row holds exactly five cells when the
                    // holder is created, or when the grid has five columns.
                    if ((sectionNum == -2 && getItemCount() == 5) || ScreenParams.getColumns() == 5) {
                        badgeView.setBackgroundResource(R.drawable.bg_badge_small);
                        badgeView.setTextSize(12f);
                    }
                    iconView = v.findViewById(R.id.item_app_icon);
                    break;
                case 2:
                    xIconView = v.findViewById(R.id.icon_x);
                    xIconView.setOnClickListener(this);
                    newIconView = v.findViewById(R.id.icon_new);
                case 1:
                    iconView = v.findViewById(R.id.item_app_icon);
                    break;
                case 101:
                    squareView = v.findViewById(R.id.sqare);
                    break;
                case 102:
                    weatherView = v.findViewById(R.id.weather_view);
                    break;
                case 100:
                    monthView = v.findViewById(R.id.item_app_month);
                    dayView = v.findViewById(R.id.item_app_day);
                    squareView = v.findViewById(R.id.sqare);
                    break;
                case 103:
                    boosterView = v.findViewById(R.id.custom_booster_view);
                    boosterView.init();
                    boostBgView = boosterView.findViewById(R.id.boost_bg_holder);
                    break;
                case 104:
                    iconView = v.findViewById(R.id.item_app_icon);
                    // Creating a shuffle holder makes it the wobble target at once, before it is
                    // attached.
                    wobbleHolder = this;
                    break;
                default:
                    iconView = v.findViewById(R.id.item_app_icon);
                    break;
            }

            cellViews.add(v);
        }

        /**
         * A click on the remove icon starts removal. Any other click first closes an open folder
         * and is consumed if a folder was closed; in edit mode only folders respond.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.icon_x) {
                removeClicked(v);
            } else {
                MainActivity ctx = (MainActivity) v.getContext();
                if (ctx.closeOpenFolder()) {
                    return;
                }

                int viewType = getItemViewType();

                if (MainActivity.sEditMode && viewType != 3) {
                    return;
                }

                animateClick(v, viewType, ctx);
            }
        }

        private void removeClicked(View v) {
            if (!MainActivity.sEditMode) {
                Animation clickAnim =
                        AnimationUtils.loadAnimation(v.getContext(), R.anim.on_click_gesture);
                v.startAnimation(clickAnim);
            }
            try {
                // The holder's position, since a swap moves the cell without rebinding its tags. An
                // out-of-range index shows a toast instead of throwing.
                int pos = getAdapterPosition();
                String packageName = items.get(pos).items.get(0).packageName;
                // The pending point pairs the page's section with the clicked position.
                MainActivity.sPendingRemovalPoint = new Point(MyApplication.getSectionNumber(items), pos);
                listener.onPackageRemoved(packageName);
            } catch (IndexOutOfBoundsException e) {
                DeviceHelper.showToast(v.getContext(), "Error occurred, please try later");
            }
        }

        /**
         * Both calls drive the same view animator, so the second replaces the first and adds the
         * fade to half alpha and the end listener that runs finishClick.
         */
        private void animateClick(final View v, final int viewType, final MainActivity ctx) {
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(50).start();
            v.animate().scaleX(0.9f).scaleY(0.9f).alpha(0.5f).setDuration(50)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            finishClick(v, viewType, ctx);
                        }
                    }).start();
        }

        private void finishClick(View v, int viewType, MainActivity ctx) {
            AppItem curItem;
            ArrayList<AppItem> innerItems;

            // The listener has to be cleared before the restore animation, or that animation's end
            // would call finishClick again and keep looping.
            v.animate().setListener(null);
            v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(50).start();

            switch (viewType) {
                case 1:
                case 2:
                case 4:
                case 5:
                case 100:
                case 101:
                case 102:
                    // Launching needs edit mode off, no folder view open and a valid position.
                    // These are checked again here because the press animation ends after the
                    // click.
                    if (!MainActivity.sEditMode && ctx.mFolderView == null
                            && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        //first item in innerItems is the one we want to launch
                        innerItems = items.get(getAdapterPosition()).items;
                        if (innerItems.size() > 0) {
                            curItem = innerItems.get(0);
                            if (curItem.selected) {
                                curItem.selected = false;
                                if (newIconView != null) {
                                    newIconView.setVisibility(View.GONE);
                                }
                            }
                            // Opening a hidden item unhides it and stores the time under the
                            // last-theme-clicked key.
                            if (curItem.hidden) {
                                curItem.hidden = false;
                                PreferenceUtils.putValue(
                                        AppContextHolder.getInstance().getContext().getString(R.string.key_last_theme_clicked),
                                        System.currentTimeMillis());
                            }
                            curItem.launchCount++;
                            if (curItem.system) {
                                // A system item clicked in a badge type 4 cell stores the click
                                // time under the market interval key, which restarts the 48-hour
                                // wait in getItemViewType, and stores 1 or 2 drawn at random.
                                if (viewType == 4) {
                                    PreferenceUtils.putResourceValue(
                                            R.string.key_market_interval,
                                            System.currentTimeMillis());
                                    PreferenceUtils.putResourceValue(
                                            R.string.key_random_market_badge,
                                            new Random().nextInt(2) + 1);
                                }
                                listener.onPackageSelected(curItem.packageName);
                            } else {
                                listener.onPackageOpened(curItem.packageName);
                            }
                        }
                    }
                    break;
                case 3:
                    // Opens the enlarged folder view only when none is already open.
                    if (!EnlargeFolderView.isFolderEnlarged) {
                        new EnlargeFolderView(v.getContext(), v);
                    }
                    break;
                case 103:
                    boosterView.animateWith(labelView);
                    break;
                case 104:
                    startBoostAnimation(v);
                    break;
                case 105:
                    // Ad cells open the offer that the bind stored on the view; when there is no
                    // offer tag, for example while the retry is pending, nothing happens.
                    Object tag = v.getTag(R.string.tag_offer);
                    if (tag != null && tag instanceof AdOffer) {
                        AdOffer.openAd(v.getContext(), (AdOffer) tag,
                                AdManager.AdPlacement.AD_ICON);
                    }
                    break;
            }
        }

        /**
         * Needs a network connection. It switches the icon's level-list drawable to level 1,
         * starts the animation drawable shown at that level, and shows the shuffle ad two seconds
         * later; offline, a toast is shown instead.
         */
        private void startBoostAnimation(final View v) {
            if (DeviceHelper.isNetworkAvailable(v.getContext())) {
                iconView.setImageLevel(1);
                AnimationDrawable animationDrawable =
                        (AnimationDrawable) ((LevelListDrawable) iconView.getDrawable()).getCurrent();
                animationDrawable.start();
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AdManager.showShuffleAd(v.getContext());
                    }
                }, 2000L);
            } else {
                DeviceHelper.showToastResource(v.getContext(), R.string.no_internet);
            }
        }

        /**
         * Returning false leaves the long press unhandled while a folder is enlarged, the lock
         * preference is on, the holder has no position, or the hide-apps folder is open.
         */
        @Override
        public boolean onLongClick(View v) {

            boolean locked = PreferenceUtils.getBooleanResource(R.string.key_lock, false);

            if (EnlargeFolderView.isFolderEnlarged || locked
                    || getAdapterPosition() == RecyclerView.NO_POSITION
                    || HideAppsFolderView.isHideFolderOpen) {
                Logger.debug("onLongClick AppAdapter");
                return false;
            }

            if (getItemViewType() == 0) {
                return true;
            }

            v.setTag(R.string.tagSectionNum, sectionNum);

            // The first long press turns edit mode on and hands this adapter to the activity so it
            // can start the wobble.
            if (!MainActivity.sEditMode) {
                MainActivity.sEditMode = true;
                ((MainActivity) v.getContext()).startWobbleFlow(AppGridAdapter.this);
            }

            // The clip label carries the adapter position as text, for example "7", with empty
            // clip text, and the dragged view itself is the local state. The original view is
            // hidden while its shadow is dragged.
            ClipData data = ClipData.newPlainText(String.valueOf(getAdapterPosition()), "");

            try {
                v.startDrag(data, new CachedViewDragShadowBuilder(v), v, 0);
                v.setVisibility(View.INVISIBLE);
            } catch (NullPointerException e) {
                ErrorReporter.report(e);
            }

            return true;
        }
    }
}
