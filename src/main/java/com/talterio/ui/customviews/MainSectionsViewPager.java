/*
 * A ViewPager for the launcher's main pages that adds drag handling and vertical swipe gestures.
 * During a drag, dispatchDragEvent() hides the dragged view, fixes page sizes once, passes
 * locations to an open enlarged folder, and otherwise flips pages when the finger nears a screen
 * edge. Touches seen in onInterceptTouchEvent() feed a GestureDetectorCompat, whose listener opens
 * other screens or grows a search toolbar above the pager. swipeEnabled decides whether paging
 * happens at all, including programmatic setCurrentItem() calls. The host context must be
 * MainActivity and the parent must be a ConstraintLayout.
 */
package com.talterio.ui.customviews;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.PageDataManager;
import com.talterio.helpers.PassCodeChecker;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.ui.adapters.pager.ScreenPagerAdapter;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.MoreActivity;
import com.talterio.ui.activities.hideapps.HideAppsIntroActivity;
import com.talterio.ui.activities.hideapps.PassCodeActivity;

/*
 * Custom ViewPager hosting the different main sections of the launcher as pages.
 */

public class MainSectionsViewPager extends ViewPager
{
    /**
     * The stored ACTION_DRAG_STARTED event while a drag is in progress, and null otherwise;
     * isDragging() and redispatchDrag() read it.
     */
    private DragEvent dragEvent;

    /**
     * Position tag of the dragged view, read when the drag starts.
     */
    private int dragPosition;
    /**
     * Set once the enlarged folder accepts the drag from outside; after that it is not asked again
     * for the rest of this drag.
     */
    public boolean dragAccepted;

    /**
     * Keeps page sizes from being fixed more than once per drag, even when the start event is
     * dispatched again.
     */
    private boolean dragStarted;
    /**
     * True for 1200 ms after an edge page flip, so a finger held at an edge flips at most one page
     * per interval.
     */
    private boolean autoScrolling;

    private boolean swipeEnabled;

    private Runnable resetScrollRunnable;
    private GestureDetectorCompat gestureDetector;

    //search toolbar shown by swiping down
    private View toolbarView;
    private ConstraintLayout.LayoutParams toolbarParams;
    private boolean toolbarShown;
    private int pointerCount;//finger count on screen during touch

    public MainSectionsViewPager(Context context, AttributeSet attributes)
    {
        super(context, attributes);

        this.resetScrollRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                autoScrolling = false;
            }
        };

        this.swipeEnabled = true;
        this.gestureDetector = new GestureDetectorCompat(context, new GestureListener());
    }

    @Override
    public boolean dispatchDragEvent(@NonNull DragEvent event)
    {
        // super runs first, so child views receive the drag event before this pager acts on it.
        boolean result = super.dispatchDragEvent(event);

        int action = event.getAction();

        // The cast fails unless the pager is hosted directly in MainActivity.
        MainActivity activity = (MainActivity)getContext();

        switch(action)
        {
            case DragEvent.ACTION_DRAG_STARTED:

                this.dragEvent = event;
                this.dragAccepted = false;

                View view = (View)event.getLocalState();

                if(view != null)
                {
                    view.setVisibility(INVISIBLE);
                    // The dragged view must carry an int under the tagPositionNum key; unboxing a
                    // missing tag throws.
                    this.dragPosition = (int)view.getTag(R.string.tagPositionNum);
                }

                if(!this.dragStarted)
                {
                    //fix the page sizes once per drag
                    this.dragStarted = true;

                    PageDataManager.fixPageSizes(((MyApplication)activity.getApplication()).getData(),ScreenParams.getCellCount());
                     activity.updatePageCount();
                }
                break;

            case DragEvent.ACTION_DRAG_ENDED:

                this.dragEvent = null;
                this.dragStarted = false;

                view = (View)event.getLocalState();

                if(view != null)
                {
                    view.setVisibility(VISIBLE);
                }

                // The folder is closed only when it is no longer enlarged; the folder view is
                // dismissed only for drag positions below 9, but the reference is cleared in both
                // cases.
                if(activity.mFolderView != null && activity.mFolderView instanceof EnlargeFolderView)//an enlarged folder view is active
                {
                    if(!EnlargeFolderView.isFolderEnlarged)
                    {
                        if(this.dragPosition < 9)
                        {
                            ((EnlargeFolderView)activity.mFolderView).dismissFolder();
                        }

                        activity.mFolderView = null;
                    }
                }

                // Runs for every finished drag, whether or not a folder was involved.
                PageDataManager.updatePagerAfterDrag(activity);
                break;

            case DragEvent.ACTION_DRAG_LOCATION:

                if(activity.mFolderView != null && activity.mFolderView instanceof EnlargeFolderView)
                {
                    if(!this.dragAccepted)
                    {
                        // The folder view decides whether a drag outside it is taken in; once it
                        // has said yes, it is not asked again.
                        this.dragAccepted = ((EnlargeFolderView)activity.mFolderView).handleOutsideTouch((int)event.getX(), (int)event.getY(), this.dragPosition);
                    }

                    // Returns early, so edge scrolling never runs while an enlarged folder is
                    // open.
                    return result;
                }
                else if(!this.autoScrolling)
                {
                    //handle drag to edges of the screen to scroll continuously
                    this.handleDragEdge(event);
                }
                break;
        }

        return result;
    }

    /*
     * find whether point touched at screen is within 5% of left or right of screen
     * if yes, scroll current pager by 1 page
     * moreover, continuously scroll pages is touch is held at left or right extremes of the screen
     */

    private void handleDragEdge(DragEvent e)
    {
        // The edges are 5% of the screen width on each side; on a 1080 px screen that is x < 54 or
        // x > 1026.
        float leftEdge = 0.05f * ScreenParams.getScreenWidthPx();
        float rightEdge = 0.95f * ScreenParams.getScreenWidthPx();

        if(e.getX() < leftEdge)
        {
            // No backward flip is made from the first page at the left edge, but a flip at the
            // right edge may loop past the last page.
            if(ScreenPagerAdapter.currentPage != 0)
            {
                scrollByPage(-1);
            }
        }
        else if(e.getX() > rightEdge)
        {
            if(ScreenPagerAdapter.loopEnabled ||
                    ScreenPagerAdapter.currentPage < ScreenPagerAdapter.pageCount - 1)
            {
                scrollByPage(1);
            }
        }
    }

    /*
     * Scroll pager by given pages
     * A NullPointerException is caught and its stack trace printed
     */
    private void scrollByPage(int pageDelta)
    {
        try
        {
            // Works on the pager's own item index, which can differ from
            // ScreenPagerAdapter.currentPage used by the edge checks.
            int current = getCurrentItem();
            this.autoScrolling = true;

            // Wrap-around uses the adapter's page count; the pager holds only the nearby pages.
            if(getCurrentItem() == 0 && pageDelta == -1)
            {
                // Wrapping uses the adapter's count: with 5 pages, item 0 and -1 gives 4, item 4
                // and +1 gives 0, and anything else moves by the delta.
                current = getAdapter().getCount() - 1;
            }
            else if(current == getAdapter().getCount() - 1 && pageDelta == 1)
            {
                current = 0;
            }
            else
            {
                current += pageDelta;
            }

            // This call is ignored when swiping is disabled, but autoScrolling is still set and
            // cleared by the delayed runnable.
            setCurrentItem(current, true);
            // Sends the stored drag-started event through dispatchDragEvent() again; dragStarted
            // keeps it from refixing page sizes, but it does reset dragAccepted and hide the
            // dragged view again.
            redispatchDrag();
            postDelayed(this.resetScrollRunnable, 1200);
        }
        catch(NullPointerException e)
        {
            // A null adapter, or a pager with no drag context, raises a NullPointerException here,
            // which is only printed.
            e.printStackTrace();
        }
    }

    private void redispatchDrag()
    {
        if(this.dragEvent != null)
        {
            dispatchDragEvent(this.dragEvent);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        try
        {
            // With swiping disabled, super is never called and the event is not consumed.
            if(this.swipeEnabled && super.onTouchEvent(event))
            {
                return true;
            }

            return false;
        }
        catch(IllegalArgumentException e)
        {
            ErrorReporter.report(e);
            // A failed touch is reported and treated as consumed only while swiping is enabled.
            return this.swipeEnabled;
        }
    }

    /*
     * Check swipe enabled / disabled, if enabled,
     * then let super handle swipe events
     * if not, then the event is not intercepted
     */
            
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Gesture detection happens here, before any child sees the touch, so vertical swipes are
        // noticed even over child views.
        int action = event.getActionMasked();

        if(action == MotionEvent.ACTION_CANCEL ||
                    action == MotionEvent.ACTION_UP)
        {
            // Lifting or cancelling the touch always removes the pulled-down toolbar.
            hideToolbar();
        }
        else  if(!EnlargeFolderView.isFolderEnlarged && !HideAppsFolderView.isHideFolderOpen)
        {
            //not when enlarged folder is open
            this.pointerCount = event.getPointerCount();
            // pointerCount is saved before the detector runs, because the listener reads it to
            // choose between a one-finger and a multi-finger action.
            gestureDetector.onTouchEvent(event);
        }

        try
        {
            if(this.swipeEnabled && super.onInterceptTouchEvent(event))
            {
                return true;
            }

            return false;
        }
        catch(IllegalArgumentException e)
        {
            ErrorReporter.report(e);
            return this.swipeEnabled;
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll)
    {
        // Both setCurrentItem overloads do nothing while swiping is disabled, which also stops
        // edge scrolling and wrapping.
        if(this.swipeEnabled)
        {
            super.setCurrentItem(item, smoothScroll);
        }
    }

    @Override
    public void setCurrentItem(int item)
    {
        if(this.swipeEnabled)
        {
            super.setCurrentItem(item);
        }
    }

    public void setSwipeEnabled(boolean enabled)
    {
        this.swipeEnabled = enabled;
    }

    public boolean isDragging()
    {
        return this.dragEvent != null;
    }

    private void resizeToolbar(int rawY)
    {
        // The first one-finger call only inflates the toolbar and adds it to the ConstraintLayout
        // parent, pinned to its top; later one-finger calls resize it, and any other finger count
        // removes it.
        if(!this.toolbarShown)
        {
            //if 1 finger, then show toolbar
            if(this.pointerCount == 1)
            {
                ConstraintLayout parent = (ConstraintLayout)getParent();

                this.toolbarShown = true;
                this.toolbarParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                this.toolbarParams.topToTop = parent.getId();
                this.toolbarView = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_search_activity, null);
                parent.addView(this.toolbarView, this.toolbarParams);
            }
        }
        //toolbar shown: resize it with 1 finger, hide it otherwise
        else if(this.pointerCount == 1)
        {
            // This sets the height to rawY, the current downward drag distance; a 300 px pull
            // gives a 300 px tall toolbar.
            this.toolbarParams.height += (rawY - this.toolbarParams.height);
            this.toolbarView.setLayoutParams(this.toolbarParams);
        }
        else
        {
            hideToolbar();
        }
    }

    private void hideToolbar()
    {
        if(this.toolbarShown)
        {
            if(this.toolbarView != null)
            {
                ((ConstraintLayout)getParent()).removeView(this.toolbarView);
            }

            // The toolbar view is removed from the parent, and the next one-finger pull inflates a
            // new one.
            this.toolbarShown = false;
        }
    }

    public DragEvent getDragEvent()
    {
        return this.dragEvent;
    }
    
    // inner GestureListener class for gestures detection
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        /**
         * State of one touch sequence: onDown() resets it, and opening a screen clears
         * gestureActive so the rest of that touch does nothing.
         */
        private float downY;
        
        private boolean gestureActive;
        private boolean moreEnabled;
        private boolean resizeEnabled;
        private boolean hideAppsEnabled;
        
        @Override
        public boolean onDown(MotionEvent event)
        {
            this.downY = event.getY();
            // The three feature switches are read again from preferences on every touch-down, so a
            // changed setting applies from the next touch.
            this.moreEnabled = PreferenceUtils.getBooleanResource(R.string.key_g1, true);
            this.resizeEnabled = PreferenceUtils.getBooleanResource(R.string.key_g2, false);
            this.hideAppsEnabled = PreferenceUtils.getBooleanResource(R.string.key_g3, true);
            this.gestureActive = true;
            return true;
        }

        /*
         * Vertical swipes open the hidden apps screen or the More screen,
         * or resize the search toolbar
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Horizontal drift over 250 px makes the scroll count as a page swipe, and no vertical
            // action is taken.
            if(!this.gestureActive)
            {
                return false;
            }
            else if(Math.abs(e1.getX() - e2.getX()) > 250f)
            {
                //to not allow swipe by some margin
                return false;
            }
            else if(this.downY - e2.getY() > ScreenParams.getGridAreaPx()/2)
            {
                openHideAppsScreen();
            }
            else if(e2.getY() - this.downY > 0.67f * ScreenParams.getGridAreaPx())
            {
                openMoreScreen();
            }
            else if(this.resizeEnabled && e2.getY() - this.downY > ScreenParams.getGridAreaPx()/8)
            {
                resizeToolbar((int)(e2.getY() - this.downY));
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Returning true consumes flings, so only onScroll() distances trigger actions.
            return true;
        }
        
        // opens the More activity screen
        private void openMoreScreen()
        {
            this.gestureActive = false;

            if(pointerCount == 1)
            {
                if(this.resizeEnabled)
                {
                }
            }
            else
            {
                // The More screen opens only for a multi-finger swipe and only when its preference
                // is on.
                if(this.moreEnabled)
                {
                    // open More activity
                    getContext().startActivity(new Intent(getContext(), MoreActivity.class));
                }
            }
        }
        
        // opens the hidden apps intro or the pass code screen
        private void openHideAppsScreen()
        {
            this.gestureActive = false;

            // As with More, only a multi-finger swipe up opens this screen, and only when its
            // preference is on. PassCodeChecker decides whether the intro or the pass code screen
            // is shown.
            if(pointerCount != 1)
            {
                if(this.hideAppsEnabled)
                {
                    Intent i;

                    if(PassCodeChecker.shouldShowIntro(getContext()))
                    {
                        i = new Intent(getContext(), HideAppsIntroActivity.class);
                    }
                    else
                    {
                        i = new Intent(getContext(), PassCodeActivity.class);
                    }

                    getContext().startActivity(i);
                }
            }
        }
    }
}
