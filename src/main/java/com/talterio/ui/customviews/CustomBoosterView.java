/*
 * animateWith ties three pieces together: a memory reading taken on the calling thread, a
 * background thread that calls killBackgroundProcesses for every installed non-system package
 * except this app's own, and a two-turn rotation of bgHolder. When the spin ends without being
 * cancelled, a second reading gives the difference shown in the label. The label returns to its
 * earlier text after RESULT_DURATION. init must run before reset or animateWith, since both use
 * bgHolder.
 */
package com.talterio.ui.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talterio.R;

/**
 * Root of the booster cell (cell_item_boost). A tap spins the boost_bg_holder ring while the
 * background processes of the user's apps are ended, then the label shows the memory that became
 * free, and after a while the cell's own name again.
 */
public class CustomBoosterView extends RelativeLayout {
    /**
     * Length of the spin, in milliseconds.
     */
    private static final long BOOST_DURATION = 1500L;
    /**
     * Milliseconds the freed-memory text stays before the label gets its earlier text back.
     */
    private static final long RESULT_DURATION = 2000L;

    private View bgHolder;
    private ObjectAnimator boostAnimator;

    public CustomBoosterView(Context context) {
        super(context);
    }

    public CustomBoosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks the ring up among this view's children, so it can only find it after inflation has
     * added them.
     */
    public void init() {
        bgHolder = findViewById(R.id.boost_bg_holder);
    }

    public void initialize() {
        init();
    }

    /**
     * Back to the idle look: no spin running.
     */
    public void reset() {
        if (boostAnimator != null) {
            boostAnimator.cancel();
        }
        // Rotation is set back to 0 after the cancel, since cancelling leaves the view at the
        // angle it had reached.
        bgHolder.setRotation(0);
    }

    public void startBoost(TextView label) {
        animateWith(label);
    }

    public void animateWith(final TextView label) {
        // A tap while a boost runs is ignored.
        if (boostAnimator != null && boostAnimator.isRunning()) {
            return;
        }
        final Context context = getContext();
        final ActivityManager manager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(before);

        // The thread is not joined: the kills run alongside the spin, and the second reading
        // counts only what they achieved by the time the spin ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PackageManager pm = context.getPackageManager();
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    // FLAG_SYSTEM leaves out system apps, and this app's own package is skipped so
                    // its process is not targeted.
                    if ((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                            && !info.packageName.equals(context.getPackageName())) {
                        manager.killBackgroundProcesses(info.packageName);
                    }
                }
            }
        }).start();

        // Two full turns; the result is read when the spin ends.
        boostAnimator = ObjectAnimator.ofFloat(bgHolder, View.ROTATION, 0f, 720f);
        boostAnimator.setDuration(BOOST_DURATION);
        boostAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        boostAnimator.addListener(new AnimatorListenerAdapter() {
            // One flag per listener, so a cancelled run does not silence the next one; a cancel is
            // followed by an end callback, which returns early when this flag is set.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
                manager.getMemoryInfo(after);
                // For example, 1,500 MB available before and 1,620 MB after shows "120 MB freed".
                long freedMb = Math.max(0L, after.availMem - before.availMem) / (1024L * 1024L);
                // The current text is captured before it is overwritten, so the delayed runnable
                // can restore it.
                final CharSequence name = label.getText();
                label.setText(context.getString(R.string.home_boost_result, freedMb));
                label.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        label.setText(name);
                    }
                }, RESULT_DURATION);
            }
        });
        boostAnimator.start();
    }
}
