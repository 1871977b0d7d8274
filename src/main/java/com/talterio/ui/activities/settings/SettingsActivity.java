/*
 * Loads settings.xml, fills the grid list from ScreenParams at run time and wires the listeners.
 * Changes in the two lists are written as ints to the preferences, and clicks on the notification
 * and badge entries start the related service or screen. Leaving the screen rebuilds the home
 * pager so the new values take effect.
 */
package com.talterio.ui.activities.settings;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.device.ScreenParams;
import com.talterio.services.AccessibilityEnableScreenService;
import com.talterio.services.NotificationAccessibility;
import com.talterio.services.NotificationToggleService;
import com.talterio.ui.activities.MainActivity;

/**
 * The preferences the app reads (res/xml/settings.xml), opened by the "Be Settings" cell.
 * key_apps_grid and key_edit_animation are read as ints, so their lists are not persisted as
 * Strings: the change listener stores the int itself.
 */
public class SettingsActivity extends PreferenceActivity
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // One entry per grid of ScreenParams, labelled columns by rows.
        int count = ScreenParams.getPositionCount();
        String[] entries = new String[count];
        String[] values = new String[count];
        // Values are the grid indexes as strings: the third grid gets the value "2", which
        // onPreferenceChange parses back to 2.
        for (int i = 0; i < count; i++) {
            Point grid = ScreenParams.getPosition(i);
            entries[i] = getString(R.string.settings_grid_entry, grid.x, grid.y);
            values[i] = String.valueOf(i);
        }
        ListPreference gridPreference = (ListPreference) findPreference(getString(R.string.key_apps_grid));
        gridPreference.setEntries(entries);
        gridPreference.setEntryValues(values);
        int gridIndex = PreferenceUtils.getIntResource(R.string.key_apps_grid, -1);
        // The saved index is applied only when it fits the current grid count; -1 for unset, or a
        // stale larger index, leaves the list with no selection.
        if (gridIndex >= 0 && gridIndex < count) {
            gridPreference.setValueIndex(gridIndex);
        }
        gridPreference.setOnPreferenceChangeListener(this);

        ListPreference animationPreference = (ListPreference) findPreference(getString(R.string.key_edit_animation));
        // The stored int is used as the list position directly, 0 when unset.
        animationPreference.setValueIndex(PreferenceUtils.getIntResource(R.string.key_edit_animation, 0));
        animationPreference.setOnPreferenceChangeListener(this);

        findPreference(getString(R.string.key_notif)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.key_badges)).setOnPreferenceClickListener(this);
    }

    /**
     * The home adapters read the grid, badges, calendar and edit animation settings when they are
     * built, so the home pager is rebuilt on leaving.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MainActivity mainActivity = ((MyApplication) getApplication()).getMainActivity();
        if (mainActivity != null) {
            // updateViewPager recreates the pager adapter and its grids; with no home running,
            // nothing is rebuilt.
            mainActivity.updateViewPager();
        }
    }

    /**
     * Both lists are android:persistent="false", so the String value is kept only in the list;
     * the int goes into the preferences here.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // newValue is the entry value string, for example "2" for the third entry, and both keys
        // share this parse.
        int index = Integer.parseInt((String) newValue);
        if (preference.getKey().equals(getString(R.string.key_apps_grid))) {
            PreferenceUtils.putResourceValue(R.string.key_apps_grid, index);
            // ScreenParams learns the new grid at once, without waiting for home to rebuild.
            ScreenParams.selectGridIndex(index, getApplicationContext());
        } else {
            PreferenceUtils.putResourceValue(R.string.key_edit_animation, index);
        }
        // Returning true lets the list accept and show the new value, even though the list itself
        // does not persist it.
        return true;
    }

    /**
     * Runs after the check box has stored its new value. Badges need the badge service
     * (NotificationAccessibility): while it is off, switching badges on sends the user to the
     * accessibility settings, with the how-to banner over them.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals(getString(R.string.key_notif))) {
            // The notification entry only brings the toggle service in line with the value the
            // check box has already stored.
            NotificationToggleService.syncWithSettings();
        } else if (PreferenceUtils.getBooleanResource(R.string.key_badges, false)
                && !DeviceHelper.isServiceRunning(NotificationAccessibility.class)) {
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            startService(new Intent(this, AccessibilityEnableScreenService.class));
        }
        // Returning false lets the framework carry on with its usual click handling after this
        // listener.
        return false;
    }
}
