/*
 * Holds pages with positive position in place by shifting them left by position times width.
 */
package com.talterio.ui.transform.unused;

import android.view.View;

import com.talterio.ui.transform.ABaseTransformer;

public class StackTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        view.setTranslationX(position < 0 ? 0f : -view.getWidth() * position);
    }
}
