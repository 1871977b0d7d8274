/*
 * Lists app items in a RecyclerView as three row kinds chosen from each AppItem's flags: empty
 * header rows, category rows, and app rows that show whether the app is locked. Binding draws each
 * app row from its item's locked flag. A click on an app row flips that flag and repaints the row
 * in place. The AppItem objects in the given list therefore carry the user's choices back to
 * whoever holds that list.
 */
package com.talterio.ui.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talterio.R;
import com.talterio.model.AppItem;
import com.talterio.helpers.ThemeUtils;
import com.talterio.ui.transform.picasso.RoundedPaletteTransformation;

import java.util.ArrayList;

public class AllAppsAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, not copied; clicks write the locked flag straight into these AppItem
     * objects.
     */
    private ArrayList<AppItem> items;

    public AllAppsAdapter(ArrayList<AppItem> list) {
        this.items = list;
    }

    @Override
    public int getItemViewType(int position) {
        // header is tested before separator, so an item with both flags set becomes type 0.
        AppItem appItem = items.get(position);

        if(appItem.header)
            return 0;
        else if(appItem.separator)
            return 1;

        return 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((AllAppsViewHolder) holder, position);
    }

    public AllAppsViewHolder createHolder(ViewGroup parent, int viewType) {

        // Type 0, and any type other than 1 or 2, falls back to the empty layout.
        int layout = R.layout.allapps_item_empty;
        switch (viewType) {
            case 1:
                layout = R.layout.allapps_item_category;
                break;
            case 2:
                layout = R.layout.hide_apps_item;
                break;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new AllAppsViewHolder(view, viewType);
    }

    public void bindHolder(AllAppsViewHolder holder, int position) {
        holder.itemView.setTag(R.string.tagPositionNum, position);
        AppItem appItem = items.get(position);

        switch (getItemViewType(position)) {
            case 1:
                // position doubles as a switch here: 0 means a text-only category title, and
                // anything else is passed to Picasso's resource-id load and shown as an image with
                // a blank label.
                if (appItem.position == 0) {
                    holder.icon.setImageDrawable(null);
                    holder.label.setText(appItem.title);
                    holder.label.setTextColor(ThemeUtils.textColor);
                } else {
                    Picasso.with(holder.icon.getContext())
                            .load(appItem.position)
                            .into(holder.icon);
                    holder.label.setText("");
                }
                break;

            case 2:
                // Only non-selectable apps get the RoundedPaletteTransformation(25, 5).
                if (appItem.selectable) {
                    Picasso.with(holder.icon.getContext())
                            .load(Uri.parse(appItem.iconUri))
                            .into(holder.icon);
                } else {
                    Picasso.with(holder.icon.getContext())
                            .load(Uri.parse(appItem.iconUri))
                            .transform(new RoundedPaletteTransformation(25, 5))
                            .into(holder.icon);
                }
                holder.label.setText(appItem.title);
                holder.label.setTextColor(ThemeUtils.textColor);
                // Locked apps are drawn at full opacity with the checkmark and unlocked ones at
                // half opacity without it, which is the alpha that onClick later tests.
                if (items.get(position).locked) {
                    holder.label.setAlpha(1f);
                    holder.icon.setAlpha(1f);
                    holder.checkmark.setVisibility(View.VISIBLE);
                } else {
                    holder.label.setAlpha(0.5f);
                    holder.icon.setAlpha(0.5f);
                    holder.checkmark.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }


    /**
     * Does not notify the RecyclerView, so the caller has to trigger a refresh to show the new
     * list.
     */
    public void setItems(ArrayList<AppItem> items) {
        this.items = items;
    }

    public class AllAppsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView label;
        private ImageView checkmark;

        public AllAppsViewHolder(View itemView, int viewType) {
            super(itemView);
            // Header rows get no click listener and no child views, which is why bindHolder never
            // touches a type-0 holder.
            if (viewType != 0) {
                itemView.setOnClickListener(this);
                label = (TextView) itemView.findViewById(R.id.item_app_label);
                icon = (ImageView) itemView.findViewById(R.id.item_app_icon);
                checkmark = (ImageView) itemView.findViewById(R.id.icon_image_v);
            }
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            int itemViewType = getItemViewType();
            View iconView = v.findViewById(R.id.item_app_icon);

            // Marks the item locked before the switch; only type-2 rows then overwrite the flag,
            // so a click on a category row leaves its item locked.
            items.get(getAdapterPosition()).locked = true;
            AppItem appItem = items.get(getAdapterPosition());

            switch (itemViewType) {
                case 2:
                    // The current state is read from the icon's alpha, not the item: alpha 1
                    // (locked) switches to dimmed and unlocked, and any other alpha switches to
                    // full, checked and locked.
                    if (iconView.getAlpha() == 1) {
                        iconView.setAlpha(0.5f);
                        label.setAlpha(0.5f);
                        appItem.locked = false;
                        checkmark.setVisibility(View.INVISIBLE);

                    } else {
                        iconView.setAlpha(1f);
                        label.setAlpha(1f);
                        checkmark.setVisibility(View.VISIBLE);
                        appItem.locked = true;
                    }
                break;
            }
        }

    }

}
