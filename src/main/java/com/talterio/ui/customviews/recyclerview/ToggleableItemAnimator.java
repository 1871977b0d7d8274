package com.talterio.ui.customviews.recyclerview;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * Default item animator whose move animation can be switched off, so that a cell swapped during a
 * drag jumps to its new place at once.
 */
public class ToggleableItemAnimator extends DefaultItemAnimator {
    public static boolean moveAnimationDisabled;

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        if (moveAnimationDisabled) {
            // A move still running on this holder is finished first, leaving the view where the
            // layout put it.
            endAnimation(holder);
            dispatchMoveFinished(holder);
            return false;
        }
        return super.animateMove(holder, fromX, fromY, toX, toY);
    }
}
