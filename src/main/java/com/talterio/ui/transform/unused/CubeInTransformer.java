/*
 * Rotates each page about its top edge around the vertical axis, with the pivot side chosen by the
 * sign of position.
 */
package com.talterio.ui.transform.unused;

import android.view.View;

import com.talterio.ui.transform.ABaseTransformer;

public class CubeInTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(position > 0 ? 0 : page.getWidth());
        page.setPivotY(0);
        // Each unit of position turns the page 90 degrees, e.g. position 0.5 gives -45 degrees.
        page.setRotationY(-90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
