/*
 * Builds the property and view animations the launcher uses for edit mode, folders, removal and
 * onboarding. Most methods combine ObjectAnimators over translation, scale, rotation and alpha
 * into one animator or AnimatorSet. Each either returns it unstarted or starts it at once, and the
 * slide methods share the private startMove. Nothing here keeps state between calls. resetView
 * puts rotation, translation and scale back but leaves alpha as it is.
 */
package com.talterio.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animations of the launcher. Methods returning an animator leave starting it to the caller; the
 * others start at once. Offsets are in pixels, times in milliseconds.
 * The argument order follows the callers: the onboarding methods take the start delay before the
 * duration, the folder methods (animateAlpha with int alphas, animateMove, animateMoveScale) the
 * duration before the delay.
 */
public class AnimationHelper {

    /**
     * Edit mode jiggle, repeating until ended. style is the key_edit_animation setting: 0 rotates
     * the cell to and fro, 1 bobs it up and down. Neighbouring positions move in opposite
     * directions.
     */
    public static Animator createWobble(View view, int style, int position) {
        // Even positions start one way and odd ones the other, so neighbours move out of step; for
        // example, position 4 gets 1 and position 5 gets -1.
        float direction = position % 2 == 0 ? 1f : -1f;
        ObjectAnimator animator;
        if (style == 1) {
            // Two density-independent pixels turned into pixels and signed by direction: on a
            // density 3 screen the bob is 6 px.
            float offset = 2 * view.getResources().getDisplayMetrics().density * direction;
            // The keyframes 0, -offset, 0, offset, 0 begin and end at rest, so the endless repeat
            // has no jump where one cycle meets the next.
            animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -offset, 0f, offset, 0f);
        } else {
            // Swings 2 degrees each way, also starting and ending at 0 so repeats join smoothly;
            // any style other than 1 lands here.
            animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 2f * direction, 0f, -2f * direction, 0f);
        }
        animator.setDuration(250);
        // Repeats until the caller ends or cancels it. A cancel leaves the view at its current
        // angle or offset, which is why resetView exists.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        return animator;
    }

    /**
     * The edit mode jiggle of a cell inside a folder; the same as createWobble.
     */
    public static Animator createIconAnimator(View view, int style, int position) {
        return createWobble(view, style, position);
    }

    /**
     * Puts back what the animations here change.
     */
    public static void resetView(View view) {
        // Alpha is not touched, so a view faded by one of the alpha methods keeps its alpha.
        view.setRotation(0f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    /**
     * Rotates the cell through the given angles, e.g. -10, 10, -10, 0.
     */
    public static AnimatorSet createShake(RecyclerView.ViewHolder holder, long duration, long delay,
                                          float... rotation) {
        AnimatorSet set = new AnimatorSet();
        // With several values the rotation steps through them evenly over the duration. A single
        // value animates from the current rotation to that value.
        set.play(ObjectAnimator.ofFloat(holder.itemView, View.ROTATION, rotation));
        set.setDuration(duration);
        set.setStartDelay(delay);
        return set;
    }

    /**
     * Scales the view through scaleValues over duration, while the last fadeDuration fades it
     * from alpha to 0.
     */
    public static Animator createRemoveAnimation(View view, long duration, long fadeDuration,
                                                 float alpha, float[] scaleValues) {
        ObjectAnimator scale = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scaleValues),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleValues));
        scale.setDuration(duration);
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, alpha, 0f);
        fade.setDuration(fadeDuration);
        // Timed so the fade ends together with the scale: with duration 300 and fadeDuration 100
        // it waits 200 ms, then runs for 100 ms.
        fade.setStartDelay(duration - fadeDuration);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(scale, fade);
        return set;
    }

    /**
     * Shrinks the view to scale over duration, while the last fadeDuration fades it from
     * fromAlpha to toAlpha.
     */
    public static Animator createRemovalAnimator(View view, int duration, int fadeDuration, float scale,
                                                 float fromAlpha, float toAlpha) {
        ObjectAnimator shrink = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, scale));
        shrink.setDuration(duration);
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        fade.setDuration(fadeDuration);
        // Same timing rule: duration 250 and fadeDuration 150 start the fade 100 ms in, so shrink
        // and fade finish together.
        fade.setStartDelay(duration - fadeDuration);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(shrink, fade);
        return set;
    }

    /**
     * Grows the view from the given scale back to full size.
     */
    public static void animateScale(View view, float fromScaleX, float fromScaleY, int duration) {
        // Ends at scale 1 on both axes whatever the start, so the view is always left at full
        // size.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, fromScaleX, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, fromScaleY, 1f));
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Moves the view by translation to (x, y) and scales it to scale.
     */
    public static AnimatorSet animateMove(View view, int duration, int delay, int x, int y, float scale) {
        AnimatorSet set = new AnimatorSet();
        // Animators given one value start from the view's current translation and scale, so the
        // move continues from wherever an earlier animation left the view.
        set.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, x),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, y),
                ObjectAnimator.ofFloat(view, View.SCALE_X, scale),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, scale));
        set.setDuration(duration);
        set.setStartDelay(delay);
        return set;
    }

    /**
     * Moves the view by translation from (fromX, fromY) to (toX, toY) while scaling it from
     * fromScale to toScale.
     */
    public static AnimatorSet animateMoveScale(View view, int duration, int delay, int fromX, int toX,
                                               int fromY, int toY, float fromScale, int toScale) {
        AnimatorSet set = new AnimatorSet();
        // Both ends are given, so the view jumps to the from values when the set begins. Because
        // toScale is an int, only whole scales such as 0 or 1 can be reached.
        set.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_X, fromX, toX),
                ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, fromY, toY),
                ObjectAnimator.ofFloat(view, View.SCALE_X, fromScale, toScale),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, fromScale, toScale));
        set.setDuration(duration);
        set.setStartDelay(delay);
        return set;
    }

    /**
     * Folder fades: duration first, then the delay.
     */
    public static Animator animateAlpha(View view, int duration, int delay, int fromAlpha, int toAlpha) {
        // The int alphas are widened to float, so only whole alphas such as 0 and 1 can be passed:
        // 0 to 1 fades in, and 1 to 0 fades out.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(duration);
        animator.setStartDelay(delay);
        return animator;
    }

    /**
     * Onboarding fade: the delay first, then the duration. Starts at once.
     */
    public static void animateAlpha(View view, int delay, int duration, float fromAlpha, float toAlpha,
                                    Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        // Unlike the int overload, the delay comes before the duration. Both are int, so swapping
        // them at a call site would compile without complaint.
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        // A null listener is allowed and is simply not attached, which is how fadeIn and fadeOut
        // call this.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    public static void fadeIn(View view, int delay, int duration) {
        animateAlpha(view, delay, duration, 0f, 1f, null);
    }

    public static void fadeOut(View view, int delay, int duration) {
        animateAlpha(view, delay, duration, 1f, 0f, null);
    }

    /**
     * A view Animation that keeps its end state (fillAfter), so a faded view stays faded.
     */
    public static void startAlphaAnimation(View view, int duration, float fromAlpha, float toAlpha,
                                           Animation.AnimationListener listener) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(duration);
        // A view Animation only changes how the view is drawn; the view's alpha property stays as
        // it was.
        animation.setFillAfter(true);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Makes the view visible and fades it from fromAlpha to toAlpha.
     */
    public static void alphaTransition(View view, int duration, int fromAlpha, int toAlpha) {
        // Made visible first, so a GONE or INVISIBLE view can be seen while the fade runs.
        view.setVisibility(View.VISIBLE);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Slides the view from the offset (dx, dy) to its place, fading it from fromAlpha to 1.
     */
    public static void translateIn(View view, int delay, int duration, int dx, int dy,
                                   Animator.AnimatorListener listener, int fromAlpha) {
        // Passes the offset as the from values and 0 as the to values, so the view ends at its
        // laid-out place; for example, dx 100 starts it 100 px to the right.
        startMove(view, delay, duration, dx, 0, dy, 0, fromAlpha, 1, listener);
    }

    /**
     * Scales the view through scaleValues while fading it from fromAlpha to toAlpha.
     */
    public static Animator createScaleAnimator(View view, int duration, int fromAlpha, int toAlpha,
                                               Animator.AnimatorListener listener, float[] scaleValues) {
        // Scale and alpha run in one animator, so they share the duration and the listener sees a
        // single start and end.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scaleValues),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scaleValues),
                PropertyValuesHolder.ofFloat(View.ALPHA, fromAlpha, toAlpha));
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        return animator;
    }

    /**
     * Slides the view from the offset (dx, dy) to its place while fading it in.
     */
    public static void slideIn(View view, int delay, int duration, int dx, int dy,
                               Animator.AnimatorListener listener) {
        // Always fades from 0 to 1, unlike translateIn, whose start alpha the caller chooses.
        startMove(view, delay, duration, dx, 0, dy, 0, 0, 1, listener);
    }

    /**
     * Slides the view from its place to the offset (dx, dy) while fading it out.
     */
    public static void slideOut(View view, int delay, int duration, int dx, int dy,
                                Animator.AnimatorListener listener) {
        // The reverse of slideIn: from place to offset and from alpha 1 to 0. The view is left at
        // the offset and invisible, so a caller that reuses it must put it back.
        startMove(view, delay, duration, 0, dx, 0, dy, 1, 0, listener);
    }

    private static void startMove(View view, int delay, int duration, int fromX, int toX, int fromY,
                                  int toY, float fromAlpha, float toAlpha,
                                  Animator.AnimatorListener listener) {
        // Translation and alpha share one animator, so the move and the fade start, run and end
        // together.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, fromX, toX),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, fromY, toY),
                PropertyValuesHolder.ofFloat(View.ALPHA, fromAlpha, toAlpha));
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
