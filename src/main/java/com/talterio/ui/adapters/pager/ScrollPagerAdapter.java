/*
 * Serves a new ScrollPageFragment for each page of a pager that reports Integer.MAX_VALUE pages,
 * so it can be scrolled almost without end. The type given at construction selects a switch
 * branch, but every branch returns the same fragment class, and pages have no titles. Being a
 * FragmentPagerAdapter, it lets the FragmentManager keep pages it has already made, so getItem is
 * asked only for pages it does not yet hold.
 */
package com.talterio.ui.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.talterio.helpers.common.log.Logger;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.ui.fragments.ScrollPageFragment;

public class ScrollPagerAdapter extends FragmentPagerAdapter {
    private int type;

    public ScrollPagerAdapter(FragmentManager fm, int type) {
        super(fm);
        this.type = type;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (type) {
            case 1: {
                int positions = ScreenParams.getPositionCount();
                while (position < 0) {
                    position += positions;
                }
                while (position > positions - 1) {
                    position -= positions;
                }
                fragment = new ScrollPageFragment();
                break;
            }
            case 0: {
                Logger.debug("TYPE_SCROLLING");
                fragment = new ScrollPageFragment();
                break;
            }
            default: {
                fragment = new ScrollPageFragment();
            }
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return Integer.MAX_VALUE;
    }
}
