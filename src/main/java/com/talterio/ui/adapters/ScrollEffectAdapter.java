/*
 * Lists the scrolling effects, pairing each label with a fixed icon by index and marking the row
 * that matches SetScrollingActivity.selectedEffect. A click reports the row's position to the
 * OnEffectSelectedListener. It moves the mark at once by hiding the remembered mark view and
 * showing the clicked one. refresh then rebinds the previously marked row and the row now in
 * selectedEffect, so the mark follows the stored selection after it changes.
 */
package com.talterio.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talterio.R;
import com.talterio.helpers.common.log.Logger;
import com.talterio.ui.activities.settings.SetScrollingActivity;

public class ScrollEffectAdapter extends RecyclerView.Adapter {

    private String[] labels;
    /**
     * Indexed by the same position as labels, so labels must not hold more entries than these ten
     * icons.
     */
    private int[] iconResIds = {
            R.drawable.ic_scroll,
            R.drawable.ic_grow_slide_in,
            R.drawable.ic_grow_slide_out,
            R.drawable.ic_cube,
            R.drawable.ic_smoosh,
            R.drawable.ic_cycle_down,
            R.drawable.ic_cycle_up,
            R.drawable.ic_grow,
            R.drawable.ic_zoom,
            R.drawable.ic_silent_scroll};
    private OnEffectSelectedListener listener;
    /**
     * Mark view of the row last bound or clicked as selected, shared by all holders so that a
     * click can hide the previous mark.
     */
    private ImageView selectedIcon;
    /**
     * Position last bound as selected; refresh uses it to rebind the old row.
     */
    private int selectedPosition;

    public interface OnEffectSelectedListener{
        void onEffectSelected(int position);
    }

    public ScrollEffectAdapter(String[] labels, OnEffectSelectedListener listener) {
        this.listener = listener;
        this.labels = labels;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ScrollEffectViewHolder) holder, position);
    }

    public ScrollEffectViewHolder createHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.scroll_effect_item, parent, false);
        return new ScrollEffectViewHolder(v);
    }

    public void bindHolder(ScrollEffectViewHolder holder, int position) {

        // Uses the holder's adapter position rather than the position argument to index labels and
        // icons.
        int pos = holder.getAdapterPosition();
        if (holder.label != null && holder.icon != null) {

            holder.label.setText(labels[pos]);
            holder.icon.setImageResource(iconResIds[pos]);
            // Only the matching row records itself in selectedIcon and selectedPosition; other
            // rows just hide their mark.
            if(pos == SetScrollingActivity.selectedEffect){
                holder.selectedMark.setVisibility(View.VISIBLE);
                selectedIcon = holder.selectedMark;
                selectedPosition = pos;
            } else {
                holder.selectedMark.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public int getItemCount() {
        return labels.length;
    }

    public void refresh() {
        Logger.debug("update");
        // Rebinding the old and new selected rows is enough because no other row's mark changes;
        // when both are the same row, it is simply rebound twice.
        notifyItemChanged(selectedPosition);
        notifyItemChanged(SetScrollingActivity.selectedEffect);
    }


    public class ScrollEffectViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView icon;
        private TextView label;
        private ImageView selectedMark;

        public ScrollEffectViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setTag(getAdapterPosition());
            label = (TextView) itemView.findViewById(R.id.item_label);
            icon = (ImageView) itemView.findViewById(R.id.item_icon);
            selectedMark = (ImageView) itemView.findViewById(R.id.item_icon_vi);
        }

        @Override
        public void onClick(View v) {
            if (getAdapterPosition() == RecyclerView.NO_POSITION)
                return;

            // The listener runs before the marks move.
            listener.onEffectSelected(getAdapterPosition());
            // No row is remembered while the selected one was never bound (off screen).
            if (selectedIcon != null)
                selectedIcon.setVisibility(View.INVISIBLE);
            selectedMark.setVisibility(View.VISIBLE);
            selectedIcon = selectedMark;
        }
    }
}
