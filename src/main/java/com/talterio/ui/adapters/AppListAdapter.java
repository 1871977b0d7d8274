/*
 * Feeds a RecyclerView of app rows from a list of AppItem, picking one of four row layouts per
 * item: header (empty layout), category, regular app and ad. Binding loads icons with Picasso. A
 * tap plays a short shrink-and-fade animation, and when it ends the item goes to the
 * AppActionListener, as a package name for apps or a slot number for ads. A long press on a
 * regular app opens a menu to request uninstall or to open the system app details screen. Holders
 * look up items in whatever list the adapter holds at the moment of the tap.
 */
package com.talterio.ui.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talterio.R;
import com.talterio.model.AppItem;
import com.talterio.helpers.ThemeUtils;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.log.Logger;
import com.talterio.ui.transform.picasso.RoundedPaletteTransformation;

import java.util.ArrayList;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {

    private AppActionListener listener;
    /**
     * Pixels read once from the default_item_padding dimension through the global context, with
     * any fraction dropped by the cast; it is passed to the transformation for non-selectable
     * icons.
     */
    private int iconPadding;
    /**
     * Held by reference, not copied; every position lookup, including those from the click
     * handlers, reads this list.
     */
    private ArrayList<AppItem> apps;

    public AppListAdapter(ArrayList<AppItem> apps, AppActionListener listener) {
        this.listener = listener;
        this.apps = apps;
        iconPadding = (int) AppContextHolder.getInstance().getContext().getResources().getDimension(R.dimen.default_item_padding);
    }

    @Override
    public int getItemViewType(int position) {
        AppItem appItem = this.apps.get(position);
        // Flags are tested in the order header, separator, ad, so an item with several set takes
        // the first: header gives 0, separator 1, ad 3, anything else 2.
        return appItem.header ? 0 : (appItem.separator ? 1 : (appItem.ad ? 3 : 2));
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 matches no case and keeps this empty layout.
        int layout = R.layout.allapps_item_empty;
        switch (viewType) {
            case 1: {
                layout = R.layout.allapps_item_category;
                break;
            }
            case 2: {
                layout = R.layout.allapps_item_regular;
                break;
            }
            case 3: {
                layout = R.layout.allapps_item_ad;
                break;
            }
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        // The type goes to the holder so header rows skip listener setup and view lookup.
        return new AppViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        if (apps.get(position).ad) {
            // Stores the ad's slot, position modulo 4, on the row view for the click handler to
            // read back; position 9 gives slot 1.
            holder.itemView.setTag(R.string.tagPositionNum, position % 4);
        }
        int viewType = getItemViewType(position);
        AppItem appItem = apps.get(position);
        switch (viewType) {
            case 1: {
                // For category rows, a non-zero position is loaded by Picasso as a drawable
                // resource id and the label is blanked; with zero, the title is shown and the
                // image cleared.
                if (appItem.position != 0) {
                    Picasso.with(holder.iconView.getContext())
                            .load(appItem.position)
                            .into(holder.iconView);
                    holder.labelView.setText("");
                    holder.labelView.setTextColor(ThemeUtils.textColor);
                } else {
                    holder.iconView.setImageDrawable(null);
                    holder.labelView.setText(appItem.title);
                    holder.labelView.setTextColor(ThemeUtils.textColor);
                }
                break;
            }
            case 2:
            case 3: {
                if (appItem.iconUri != null && !appItem.iconUri.isEmpty()) {
                    // Ad icons are queued at low priority so regular app icons load first;
                    // selectable items show the icon as loaded, the rest go through
                    // RoundedPaletteTransformation with 25 and the cached padding.
                    if (appItem.selectable) {
                        Picasso.with(holder.iconView.getContext())
                                .load(Uri.parse(appItem.iconUri))
                                .priority(viewType == 3 ? Picasso.Priority.LOW : Picasso.Priority.HIGH)
                                .into(holder.iconView);
                    } else {
                        Picasso.with(holder.iconView.getContext())
                                .load(Uri.parse(appItem.iconUri))
                                .priority(viewType == 3 ? Picasso.Priority.LOW : Picasso.Priority.HIGH)
                                .transform(new RoundedPaletteTransformation(25, iconPadding))
                                .into(holder.iconView);
                    }
                } else {
                    // A recycled row would otherwise keep the previous item's icon.
                    Picasso.with(holder.iconView.getContext()).cancelRequest(holder.iconView);
                    holder.iconView.setImageDrawable(null);
                }
                holder.labelView.setText(appItem.title);
                holder.labelView.setTextColor(ThemeUtils.textColor);
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Swaps the list reference without notifying, so the caller must call a notify method before
     * RecyclerView sees the new size and rows.
     */
    public void setApps(ArrayList<AppItem> apps) {
        this.apps = apps;
    }

    /**
     * Header holders (type 0) get no click listeners and no view lookup, so their iconView and
     * labelView stay null.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private ImageView iconView;
        private TextView labelView;

        public AppViewHolder(View itemView, int type) {
            super(itemView);
            if (type == 0) {
                return;
            }
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.labelView = (TextView) itemView.findViewById(R.id.item_app_label);
            this.iconView = (ImageView) itemView.findViewById(R.id.item_app_icon);
        }

        @Override
        public void onClick(final View v) {
            // This is the holder's own bound type, not a fresh lookup in the list.
            final int viewType = getItemViewType();
            animatePress(v, viewType);
        }

        private void animatePress(final View v, final int viewType) {
            v.animate().scaleX(0.9f).scaleY(0.9f).setDuration(50).start();
            // Scales to 0.9 and fades to half over 50 ms; the listener runs the release step at
            // the end, so the callback fires only after the press animation finishes.
            v.animate().scaleX(0.9f).scaleY(0.9f).alpha(0.5f).setDuration(50)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animateRelease(v, viewType);
                        }
                    })
                    .start();
        }

        private void animateRelease(final View v, final int viewType) {
            // The animator keeps its listener for later animations, so it is cleared first;
            // otherwise the end of the release animation would call this method again and loop.
            v.animate().setListener(null);
            v.animate().scaleX(1).scaleY(1).alpha(1f).setDuration(50).start();
            switch (viewType) {
                case 2:
                case 3: {
                    // The item may have been removed during the press animation, leaving no
                    // position to read.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    AppItem item = apps.get(getAdapterPosition());
                    Logger.debug("Counter: " + item.launchCount);
                    if (item.ad) {
                        // The tag is set in onBindViewHolder for ad rows only, and this branch
                        // runs only for ad items.
                        int slot = (int) itemView.getTag(R.string.tagPositionNum);
                        listener.onSlotClick(slot);
                    } else {
                        listener.onAppClick(item.packageName);
                    }
                    break;
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int viewType = getItemViewType();
            // Only regular rows that are not ads open the menu and consume the press; every other
            // case returns false and leaves the long press unconsumed.
            switch (viewType) {
                case 2: {
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        if (!apps.get(getAdapterPosition()).ad) {
                            showPopupMenu(v);
                            return true;
                        }
                    }
                    break;
                }
            }
            return false;
        }

        private void showPopupMenu(View view) {
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            //inflating menu from xml resource
            popup.getMenuInflater().inflate(R.menu.pop_up_menu, popup.getMenu());
            //adding click listener
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                // Read once when the menu is built, so both actions use the item that was
                // long-pressed even if the list changes while the menu is open; the delete
                // callback still reads the holder's position at click time.
                AppItem appItem = apps.get(getAdapterPosition());

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.uninstall: {
                            Logger.debug("delete clicked");
                            if (!appItem.ad) {
                                listener.onAppDeleteRequested(appItem.packageName, getAdapterPosition());
                            }
                            break;
                        }
                        case R.id.app_detail: {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + appItem.packageName));
                            // The activity is started from the application context, which has no
                            // activity task of its own, so the new-task flag is needed.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AppContextHolder.getInstance().getContext().startActivity(intent);
                            break;
                        }}
                    return true;
                }
            });
            popup.show();
        }
    }

    /**
     * Implemented by the host; onSlotClick receives the slot 0 to 3 from the row tag, and the
     * other two receive the app's package name.
     */
    public interface AppActionListener {
        public void onSlotClick(int slot);
        public void onAppClick(String packageName);
        public void onAppDeleteRequested(String packageName, int position);
    }

}
