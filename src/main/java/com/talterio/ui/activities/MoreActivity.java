/*
 * Shows the activity_more layout and logs the integer extra moreintent at debug level, with 0 when
 * the extra is absent; the activity keeps no state.
 */
package com.talterio.ui.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talterio.R;
import com.talterio.helpers.common.log.Logger;

/**
 * Opened by the two-finger swipe down on the home pager and by the notification's More button,
 * which adds the extra "moreintent" (53).
 */
public class MoreActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("moreintent: " + getIntent().getIntExtra("moreintent", 0));
        setContentView(R.layout.activity_more);
    }
}
