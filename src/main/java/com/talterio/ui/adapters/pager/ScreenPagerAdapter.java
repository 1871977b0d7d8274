/*
 * Supplies AppListFragment pages to a ViewPager, each showing one section of apps, and also acts
 * as that pager's page-change listener. With looping on and more than one page, the count is
 * Integer.MAX_VALUE so sections repeat along the positions. A new page's section is its position
 * modulo pageCount until the first page is destroyed, and after that it is derived from a cached
 * neighbour. Fragments are cached by pager position in a static map, which the scroll callbacks
 * use to start or stop wobble animations in edit mode and to tick the section indicator buttons.
 * setPageCount triggers a refresh in which getItemPosition re-reads each fragment's section.
 */
package com.talterio.ui.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.talterio.MyApplication;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.common.log.Logger;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.adapters.AppGridAdapter;
import com.talterio.ui.fragments.AppListFragment;

public class ScreenPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    /**
     * pageCount, currentPage and loopEnabled are static, so every instance shares them; the
     * constructor writes two of them through this, and onPageSelected writes currentPage.
     */
    public static int pageCount;
    public static int currentPage;
    public static int pageOffset;
    public static boolean loopEnabled;
    /**
     * Keyed by pager position, not by section; getItem adds entries, destroyItem removes them, and
     * being static the map outlives any single adapter.
     */
    private static SparseArray<AppListFragment> fragmentsByPosition = new SparseArray<>();

    /**
     * Last page whose wobble was started during the current drag; set to -1 when a drag begins.
     */
    private int lastHighlightedPage;
    /**
     * Counts getItemPosition calls during one setPageCount refresh, starting from -1.
     */
    private int positionCounter;
    private int scrollState;
    private boolean updatingPositions;
    /**
     * Set by the first destroyItem and never cleared; from then on getItem takes sections from
     * neighbours instead of the modulo.
     */
    private boolean destroyed;


    public ScreenPagerAdapter(FragmentManager fm, int pageCount, boolean loop) {
        super(fm);
        this.pageCount = pageCount;
        this.loopEnabled = loop;
    }

    @Override
    public Fragment getItem(int position) {
        // Before any destroy, pageCount 3 and position 7 give section 1; pageCount 0 gives section
        // 0 instead of dividing by zero.
        AppListFragment fragment = AppListFragment.newInstance(destroyed ? computeSectionFor(position) : pageCount != 0 ? position % pageCount : 0);
        fragmentsByPosition.put(position, fragment); // mapowanie fragmentów na pozycje (potrzebne do niektórych funkcji)
        return fragment;
    }

    public AppListFragment getFragment(int position) {
        return fragmentsByPosition.get(position);
    }

    @Override
    public int getCount() {
        // A single page never loops, so it reports 1; without looping the count is just pageCount.
        return loopEnabled ? (pageCount == 1 ? pageCount : Integer.MAX_VALUE) : pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        destroyed = true;
        // obejście wyjątków checkujących ten indeks przy usunięciu:
        int indexToReplace = fragmentsByPosition.indexOfValue(((AppListFragment) object));
        // indexOfValue returns -1 for a fragment that is not cached, and the guard then skips
        // removal.
        if (fragmentsByPosition.size() > indexToReplace && indexToReplace >= 0) {
            fragmentsByPosition.removeAt(indexToReplace);
        }
        // Failures in the base removal are reported instead of thrown, so paging goes on.
        try {
            super.destroyItem(container, position, object);
        } catch (IllegalStateException e) {
            ErrorReporter.reportException(e);
        } catch (OutOfMemoryError e) {
            ErrorReporter.reportError(e);
        }
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }


    // Domyślnie adapter nie zdaje sobie sprawy o zmianie pozycji swoich elementów, musi być puszczony void notifyDataSetChanged ()
    @Override
    public int getItemPosition(Object object) {
        // Outside a setPageCount refresh the default answer is kept.
        if (updatingPositions) {
            positionCounter++;
            // The counter starts at -1, so only the second fragment asked takes this branch; the
            // first and the third onward take the other path.
            if (positionCounter == 1) {
                int currSec;
                AppListFragment fragment = ((AppListFragment) object);
                try {
                    currSec = MyApplication.getSectionNumber(fragment.getGridAdapter().items);
                } catch (NullPointerException e) {
                    ErrorReporter.report(e);
                    return POSITION_NONE;
                }
                // A section equal to POSITION_NONE means none could be resolved.
                if (currSec == POSITION_NONE) {
                    Logger.debug("POSITION_NONE for secNum A: " + currSec);
                    return POSITION_NONE;
                }
                ((AppListFragment) object).sectionNum = currSec;
                ((AppListFragment) object).getGridAdapter().sectionNum = currSec;
                // With the resolved section stored on both the fragment and its grid adapter, the
                // page stays where it is.
                return super.getItemPosition(object);
            } else {
                // In loop mode the other fragments are always rebuilt; without looping a fragment
                // is kept only if its section is 0.
                if (loopEnabled) {
                    return POSITION_NONE;
                } else {
                    int currSec;
                    AppListFragment fragment = ((AppListFragment) object);
                    try {
                        currSec = MyApplication.getSectionNumber(fragment.getGridAdapter().items);
                    } catch (NullPointerException e) {
                        ErrorReporter.report(e);
                        return POSITION_NONE;
                    }
                    Logger.debug("POSITION_NONE for secNum B: " + currSec);
                    if (currSec != 0) {
                        return POSITION_NONE;
                    }
                }
            }
        }
        return super.getItemPosition(object);
    }

    public void setPageCount(int pageCount) {
        if (pageCount != this.pageCount) {
            this.pageCount = pageCount;
            // The flag has to be set before notifyDataSetChanged, because getItemPosition applies
            // its section logic only while it is true; it is cleared again even when an exception
            // was caught.
            updatingPositions = true;
            positionCounter = -1;
            try {
                notifyDataSetChanged();
            } catch (IllegalStateException e) {
                ErrorReporter.report(e);
            }
            updatingPositions = false;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (MainActivity.sEditMode) {
            // Picks the neighbour being scrolled toward: with currentPage 5, a callback for
            // position 5 gives 6 while dragging and 5 while settling back, and any other position
            // gives 4.
            int pos = position == currentPage ? scrollState == ViewPager.SCROLL_STATE_SETTLING ? currentPage : currentPage + 1 : currentPage - 1;
            if (fragmentsByPosition.get(pos) != null) {
                // Starts a page's wobble only once per drag.
                if (lastHighlightedPage != pos) {
                    lastHighlightedPage = pos;
                    AppGridAdapter gridAdapter = fragmentsByPosition.get(pos).getGridAdapter();
                    if (gridAdapter != null) {
                        gridAdapter.startWobbleAnims(true);
                    }
                }
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        // currentPage is read by the idle handling and by onPageScrolled.
        currentPage = position;
        updateTabSelection(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE: {
                // In edit mode, cached pages other than the current one stop wobbling; the current
                // one restarts, and so does the dock, through the activity that owns its first
                // cell view.
                if (MainActivity.sEditMode) {
                    for (int i = 0; i < fragmentsByPosition.size(); i++) {
                        int key = fragmentsByPosition.keyAt(i);
                        AppGridAdapter grid = fragmentsByPosition.get(key).getGridAdapter();
                        if (grid != null) {
                            if (key != currentPage) {
                                grid.stopWobbleAnims(true);
                            } else {
                                grid.restartWobble();
                                if (grid.getCellViews().size() > 0) {
                                    ((MainActivity) grid.getCellViews().get(0).getContext()).restartDockWobble();
                                }
                            }
                        }
                    }
                    break;
                }
                // Outside edit mode only the current page gets wobble(), and the loop ends at the
                // first matching key.
                for (int i = 0; i < fragmentsByPosition.size(); i++) {
                    int key = fragmentsByPosition.keyAt(i);
                    if (key == currentPage) {
                        AppGridAdapter gridAdapter = fragmentsByPosition.get(key).getGridAdapter();
                        if (gridAdapter != null) {
                            gridAdapter.wobble();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case ViewPager.SCROLL_STATE_SETTLING: {
                break;
            }
            case ViewPager.SCROLL_STATE_DRAGGING: {
                // Lets the next drag highlight a page again, even the same one.
                lastHighlightedPage = -1;
                break;
            }
        }
    }

    private void updateTabSelection(int position) {
        int selectedIndex = getSectionIndex(position);
        // -1 means the section is unknown, and the indicators are left untouched.
        if (selectedIndex != -1) {
            MainActivity activity = ((MyApplication) AppContextHolder.getInstance().getContext()).getMainActivity();
            if (activity != null) {
                // Only the button whose index equals the section index ends up checked.
                for (RadioButton button : activity.mIndicators) {
                    int index = activity.mIndicators.indexOf(button);
                    button.setChecked(index == selectedIndex);
                }
            } else {
                Logger.warn("mainActivity is null");
            }
        }

    }

    /**
     * Returns -1 when the page is not cached, has no grid adapter, or a null is hit while reading
     * its items.
     */
    public static int getSectionIndex(int selectedPosition) {
        try {
            AppListFragment fragment = fragmentsByPosition.get(selectedPosition);
            if (fragment != null) {
                AppGridAdapter appGridAdapter = fragment.getGridAdapter();
                return appGridAdapter != null ? MyApplication.getSectionNumber(appGridAdapter.items) :
                        -1;
            }
        } catch (NullPointerException ignored) {

        }
        return -1;
    }

    // wyznacza numer sekcji dla tworzonej pozycji na podstawie sąsiednich fragmentów
    public int computeSectionFor(int position) {
        int returnValue;
        // With no left neighbour, the section is one before the right neighbour's, wrapping to the
        // last. With pageCount 4, a right neighbour in section 2 gives 1, section 0 gives 3, and
        // an unresolved one also gives 3.
        if (fragmentsByPosition.get(position - 1) == null) {
            // przesuwanie w lewo kiedy brak -1 (tworzony jest obecnie) i w pamięci jest +1
            AppListFragment nextFragment = fragmentsByPosition.get(position + 1);
            if (nextFragment != null) {
                AppGridAdapter gridAdapter = nextFragment.getGridAdapter();
                if (gridAdapter != null) {
                    returnValue = MyApplication.getSectionNumber(gridAdapter.items);
                } else {
                    returnValue = POSITION_NONE;
                }
                if (returnValue == POSITION_NONE) {
                    returnValue = pageCount - 1;
                } else {
                    if (returnValue != 0) {
                        returnValue--;
                    } else {
                        returnValue = pageCount - 1;
                    }
                }
            } else {
                // With no neighbour on either side, pageCount 4 yields 2.
                returnValue = pageCount - 2;
            }
        } else {
            // przesuwanie w prawo, gdy -1 jest w pamięci
            AppGridAdapter gridAdapter = fragmentsByPosition.get(position - 1).getGridAdapter();
            if (gridAdapter != null) {
                returnValue = MyApplication.getSectionNumber(gridAdapter.items);
            } else {
                returnValue = POSITION_NONE;
            }
            if (returnValue == POSITION_NONE) {
                returnValue = pageCount - 1;
            }
            if (returnValue == pageCount - 1) {
                returnValue = 0;
            } else {
                returnValue++;
            }
        }
        return returnValue;
    }

}
