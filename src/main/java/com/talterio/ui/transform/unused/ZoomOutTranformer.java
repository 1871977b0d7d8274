/*
 * Enlarges pages as they move from position 0 and fades them, hiding those beyond one position.
 */
package com.talterio.ui.transform.unused;

import android.view.View;

import com.talterio.ui.transform.ABaseTransformer;

public class ZoomOutTranformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        // Example: position -0.25 gives scale 1.25 and alpha 0.75; outside -1 to 1 alpha is 0.
        final float scale = 1 + Math.abs(position);
        view.setScaleX(scale);
        view.setScaleY(scale);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        final float alpha = position < -1f || position > 1f ? 0f : 1f - (scale - 1f);
        if (alpha >= 0f && alpha <= 1f) {
            view.setAlpha(alpha);
        }
        // Only the exact value -1 is shifted a full width left.
        if(position == -1){
            view.setTranslationX(view.getWidth() * -1);
        }
    }
}
