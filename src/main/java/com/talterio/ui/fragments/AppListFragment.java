package com.talterio.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.model.AppGroup;
import com.talterio.ui.adapters.AppGridAdapter;
import com.talterio.ui.customviews.recyclerview.ToggleableItemAnimator;

import java.util.ArrayList;

/**
 * One pager section: the grid of the page data[section + 1] (data[0] is the dock). The hosting
 * activity is the grid's ItemActionListener.
 */
public class AppListFragment extends Fragment {
    private static final String ARG_SECTION = "section";

    public int sectionNum;
    private AppGridAdapter gridAdapter;

    public static AppListFragment newInstance(int section) {
        AppListFragment fragment = new AppListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sectionNum = getArguments().getInt(ARG_SECTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<ArrayList<AppGroup>> data = ((MyApplication) getActivity().getApplication()).getData();
        gridAdapter = new AppGridAdapter(data.get(sectionNum + 1),
                (AppGridAdapter.ItemActionListener) getActivity(), sectionNum);

        // Made with the activity itself as context: the cells cast their context to MainActivity.
        RecyclerView recyclerView = new RecyclerView(getActivity());
        // The page never scrolls. A vertical scroll would take the touch away from the pager's
        // swipe gestures.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), ScreenParams.getColumns()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        // The cells fill the screen width less this padding on each side (see ScreenParams).
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_left_right_dp);
        recyclerView.setPadding(padding, 0, padding, 0);
        recyclerView.setItemAnimator(new ToggleableItemAnimator());
        recyclerView.setAdapter(gridAdapter);
        return recyclerView;
    }

    public AppGridAdapter getGridAdapter() {
        return gridAdapter;
    }
}
