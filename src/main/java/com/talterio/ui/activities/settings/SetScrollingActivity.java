/*
 * Lists the labels of scroll_effect_labels with ScrollEffectAdapter and takes the selection back
 * through onEffectSelected. That method updates the static selectedEffect, stores it and refreshes
 * the list. The static is initialised once per process from key_scroll_effect, which gives 0 when
 * nothing is stored.
 */
package com.talterio.ui.activities.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.talterio.R;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.ui.adapters.ScrollEffectAdapter;

/**
 * Chooses the page scroll effect. selectedEffect is read back from the preferences when the class
 * is first used, so it holds the saved choice in every start.
 */
public class SetScrollingActivity extends AppCompatActivity implements ScrollEffectAdapter.OnEffectSelectedListener {

    public static int selectedEffect = PreferenceUtils.getIntResource(R.string.key_scroll_effect, 0);

    private ScrollEffectAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_scrolling);

        String[] labels = getResources().getStringArray(R.array.scroll_effect_labels);
        adapter = new ScrollEffectAdapter(labels, this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.scroll_effect_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onEffectSelected(int position) {
        // The static is set before refresh, so anything reading selectedEffect during the refresh
        // sees the new position; the value is the label's index in the array.
        selectedEffect = position;
        PreferenceUtils.putResourceValue(R.string.key_scroll_effect, position);
        adapter.refresh();
    }
}
