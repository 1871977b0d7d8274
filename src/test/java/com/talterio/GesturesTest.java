/*
 * Sends raw touch sequences to the home pager of a first-run home screen and checks what the
 * gestures start. A two-finger swipe down by 80% of the grid area height must start MoreActivity.
 * A one-finger pull of 30%, with key_g2 set, must show a toolbar with a CustomSearchView whose
 * height follows the pull. A query submitted there must become an https VIEW intent carrying it in
 * q, and lifting the finger must remove the toolbar. touch builds one event with one pointer for
 * each y offset passed.
 */
package com.talterio;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.MoreActivity;
import com.talterio.ui.customviews.CustomSearchView;
import com.talterio.ui.customviews.MainSectionsViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GesturesTest {
    @Test
    public void aTwoFingerSwipeDownOpensMore() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        MainSectionsViewPager pager = home.getViewPager();
        long down = SystemClock.uptimeMillis();
        float distance = 0.8f * ScreenParams.getGridAreaPx();
        touch(pager, down, MotionEvent.ACTION_DOWN, 0);
        // The second finger comes down with pointer index 1 shifted into the action; both pointers
        // are still at offset 0.
        touch(pager, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0);
        for (int step = 1; step <= 10; step++) {
            // Ten moves of a tenth each, with both fingers together, end at 0.8 of the grid area
            // height.
            touch(pager, down, MotionEvent.ACTION_MOVE, distance * step / 10, distance * step / 10);
        }
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
        assertNotNull(TestApps.start(MoreActivity.class, more).get().findViewById(R.id.more_title));
    }

    @Test
    public void aPullDownShowsTheSearchBarWhileTheFingerIsDown() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        PreferenceUtils.putResourceValue(R.string.key_g2, true);
        MainSectionsViewPager pager = home.getViewPager();
        long down = SystemClock.uptimeMillis();
        float distance = 0.3f * ScreenParams.getGridAreaPx();
        touch(pager, down, MotionEvent.ACTION_DOWN, 0);
        for (int step = 1; step <= 10; step++) {
            touch(pager, down, MotionEvent.ACTION_MOVE, distance * step / 10);
        }
        TestApps.idle(100);
        // The toolbar is taken to be the last child of the pager's parent.
        View toolbar = ((ViewGroup) pager.getParent()).getChildAt(((ViewGroup) pager.getParent()).getChildCount() - 1);
        CustomSearchView search = TestApps.find(toolbar, CustomSearchView.class);
        assertNotNull(search);
        // The height follows the pull: a 1000 px grid area gives a distance of 300 and a height of
        // 300, and the cast drops any fraction.
        assertEquals((int) distance, toolbar.getLayoutParams().height);

        // Submitting starts a browse intent whose q parameter decodes back to the raw text,
        // ampersand included.
        search.setQuery("cats & dogs", true);
        Intent browse = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("cats & dogs", Uri.parse(browse.getDataString()).getQueryParameter("q"));
        assertEquals("https", Uri.parse(browse.getDataString()).getScheme());

        // The lift at the same distance removes the toolbar from the pager's parent.
        touch(pager, down, MotionEvent.ACTION_UP, distance);
        assertNull(toolbar.getParent());
    }

    /** One event to the pager, one pointer per y offset, all starting at (100, 40). */
    private static void touch(View pager, long downTime, int action, float... dy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[dy.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[dy.length];
        for (int i = 0; i < dy.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer i has id i and x 100 + 60 × i, so two fingers sit 60 px apart at x 100 and
            // 160; y is 40 plus that pointer's offset.
            coords[i].x = 100 + 60 * i;
            coords[i].y = 40 + dy[i];
        }
        // The down time stays fixed for the whole gesture and the event time is now; meta and
        // button state, device, edge flags, source and flags are all 0, and precision is 1.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, dy.length,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        pager.dispatchTouchEvent(event);
        // Recycled once dispatched; the idle after it lets work posted by the pager run.
        event.recycle();
        TestApps.idle(20);
    }

}
