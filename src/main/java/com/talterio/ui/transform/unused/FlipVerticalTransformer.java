/*
 * Flips each page about its horizontal centre line, 180 degrees per unit of position.
 */
package com.talterio.ui.transform.unused;

import android.view.View;

import com.talterio.ui.transform.ABaseTransformer;

public class FlipVerticalTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        float rotation = -180f * position;
        // Hidden once rotation passes 90 degrees either way, i.e. beyond half a position, so the
        // far side never shows.
        view.setAlpha(rotation > 90f || rotation < -90f ? 0 : 1);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationX(rotation);
    }
}
