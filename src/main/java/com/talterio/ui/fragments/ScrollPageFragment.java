/*
 * Gives a pager one fixed page: its view is the home_scroll_page layout, inflated with nothing
 * bound to it.
 */
package com.talterio.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talterio.R;

/**
 * A plain sample page for the preview pager (ScrollPagerAdapter).
 */
public class ScrollPageFragment extends Fragment {

    public ScrollPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here; the pager's fragment manager adds it to container itself.
        return inflater.inflate(R.layout.home_scroll_page, container, false);
    }
}
