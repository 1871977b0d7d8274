/*
 * Shows the apps of one AppGroup as cells that carry an icon, a title and a "new" badge driven by
 * each item's selected flag. A click plays a press animation outside edit mode and reports the
 * app's package name and system flag to the OnAppClickListener. It then clears the item's selected
 * flag and hides its badge. When category is set, the item count is padded past the real apps, and
 * cells at those extra positions are bound with no app data.
 */
package com.talterio.ui.adapters;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talterio.R;
import com.talterio.model.AppGroup;
import com.talterio.model.AppItem;
import com.talterio.helpers.datamanager.AdManager;
import com.talterio.ui.activities.MainActivity;

public class HideAppsFolderAdapter extends RecyclerView.Adapter {

    private final AppGroup appFolder;
    /**
     * Called on every click that has a valid position; it must be non-null.
     */
    private OnAppClickListener listener;
    public interface OnAppClickListener {
        void onAppClicked(String packageName, boolean system);
    }
    /**
     * Only tested for null in getItemCount, where a non-null value turns on the padding.
     */
    private AdManager.AdCategory category;

    public HideAppsFolderAdapter(AppGroup appFolder, OnAppClickListener listener, AdManager.AdCategory adCategory) {
        this.appFolder = appFolder;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int itemCount = appFolder.items.size();
        if(category != null) {
            // Example: 7 apps gives 7 % 3 = 1, so add = 2 and the count is 7 + 3 + 2 = 12; 6 apps
            // gives add = 0 and a count of 9.
            int moduloResult = itemCount % 3; // round up to a multiple of three
            int add = 0;
            if(moduloResult == 1){
                add = 2;
            } else if(moduloResult == 2){
                add = 1;
            }
            itemCount = itemCount + 3 + add;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
            // Every position is type 1, so all cells share one layout and one bind path.
            return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((HideAppsViewHolder) holder, position);
    }

    public HideAppsViewHolder createHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.hide_apps_folder_item, parent, false);
        return new HideAppsViewHolder(v, viewType);
    }

    public void bindHolder(HideAppsViewHolder holder, int position) {

        AppItem appItem = null;
        // Positions past the real list come only from the padding in getItemCount; they leave
        // appItem null and the cell is not filled.
        if(position < appFolder.items.size())
             appItem = appFolder.items.get(position);

        holder.itemView.setTag(R.string.tagPositionNum, position);

        switch (getItemViewType(position)){
            case 1:
                // Items without a title are skipped too, so the view keeps whatever it already
                // shows.
                if(appItem != null && appItem.title != null) {
                    Picasso.with(holder.icon.getContext())
                            .load(Uri.parse(appItem.iconUri))
                            .into(holder.icon);

                    holder.label.setText(appItem.title);
                    // onClick also clears the badge, and resets the selected flag.
                    if(appFolder.items.get(position).selected)
                        holder.newBadge.setVisibility(View.VISIBLE);
                    else
                        holder.newBadge.setVisibility(View.INVISIBLE);

                }
                break;
        }

    }

    public class HideAppsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView label;
        private ImageView newBadge;

        public HideAppsViewHolder(View itemView, int viewType) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The view type is always 1 here, so every holder looks up its views and tags itself.
            if(viewType != 3) {
                label = (TextView) itemView.findViewById(R.id.item_app_label);
                // Lets code that only has the row view reach this adapter and holder through the
                // view's tags.
                itemView.setTag(R.string.tagAdapter, HideAppsFolderAdapter.this);
                itemView.setTag(R.string.tagViewHolder, this);
                icon = (ImageView) itemView.findViewById(R.id.item_app_icon);
                newBadge = (ImageView) itemView.findViewById(R.id.icon_new);
            }
        }

        @Override
        public void onClick(View v) {
            getItemViewType();
            // The press animation runs before the position check, so it plays even for a click
            // that is then ignored.
            if (!MainActivity.sEditMode) {
                v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.on_click_gesture));
            }
            ImageView newBadge = (ImageView) v.findViewById(R.id.icon_new);

            final int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            AppItem item = appFolder.items.get(position);
            // The listener is told first; the badge and flag are cleared afterwards, and only if
            // the item was marked selected.
            listener.onAppClicked(item.packageName, item.system);

            if(item.selected){
                newBadge.setVisibility(View.GONE);
                item.selected = false;
            }
        }
    }
}
