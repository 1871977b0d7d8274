package com.talterio.ui.customviews.recyclerview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Drag shadow drawn from a snapshot taken when the builder is made, so the shadow keeps the cell's
 * look after the cell itself is hidden or rotated.
 */
public class CachedViewDragShadowBuilder extends View.DragShadowBuilder {
    private Bitmap snapshot;

    public CachedViewDragShadowBuilder(View view) {
        super(view);
        snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // draw() leaves out the view's own rotation and scale, which its parent applies.
        view.draw(new Canvas(snapshot));
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        canvas.drawBitmap(snapshot, 0, 0, null);
    }
}
