/*
 * Finishes in onCreate right after the framework's own setup, so whenever it is started it shows
 * no window and leaves nothing on the back stack.
 */
package com.talterio.ui.activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Disabled HOME activity. DeviceHelper.showLauncherChooser enables it only for the length of one
 * startActivity call, so the system shows the home chooser. It never has anything to show.
 */
public class Fake2Activity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
