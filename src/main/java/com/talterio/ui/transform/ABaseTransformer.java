package com.talterio.ui.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the page transformers. Every page is first put back to a plain state, then the subclass
 * applies its effect. With paging off, the page is held in place (translationX cancels the pager's
 * slide), so the transform alone decides where it shows.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    protected abstract void onTransform(View page, float position);

    @Override
    public void transformPage(View page, float position) {
        onPreTransform(page, position);
        onTransform(page, position);
        onPostTransform(page, position);
    }

    /**
     * Subclasses that keep the pager's own slide return true.
     */
    protected boolean isPagingEnabled() {
        return false;
    }

    protected void onPreTransform(View page, float position) {
        final float width = page.getWidth();

        // Values left by an earlier call are cleared, so a subclass sets only what it changes.
        page.setRotationX(0);
        page.setRotationY(0);
        page.setRotation(0);
        page.setScaleX(1);
        page.setScaleY(1);
        page.setPivotX(0);
        page.setPivotY(0);
        page.setTranslationY(0);
        page.setAlpha(1);
        // For example, a page one width to the right (position 1) is moved one width left.
        page.setTranslationX(isPagingEnabled() ? 0f : -width * position);
    }

    protected void onPostTransform(View page, float position) {
    }
}
