/*
 * Leaves pages at or below position 0 at full size in place, and fades, shrinks and counter-shifts
 * pages between 0 and 1.
 */
package com.talterio.ui.transform.unused;

import android.view.View;

import com.talterio.ui.transform.ABaseTransformer;

public class DepthPageTransformer extends ABaseTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected void onTransform(View view, float position) {
        // Translation and scale are reset here, but alpha is not; positions above 1 are left
        // untouched.
        if (position <= 0) {
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);
        } else if (position <= 1) {
            // Scale runs from 1 at position 0 down to 0.75 at 1, e.g. position 0.5 gives 0.875,
            // alpha 0.5 and a shift of half the width left.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setAlpha (1 - position);
            view.setPivotY(0.5f * view.getHeight());
            view.setTranslationX(view.getWidth() * -position);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }
}
