/*
 * Checks that the launcher intent targets LoadingActivity and that the activity it names, built
 * from that intent, shows its first-run title. A local StoreServer's URL is stored as the store
 * preference before the activity starts, and the server is stopped whatever the outcome.
 */
package com.talterio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.store.StoreServer;
import com.talterio.ui.activities.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherIntentOpensTheFirstRunScreen() throws Exception {
        Intent launch = TestApps.launcherIntent();
        assertEquals(LoadingActivity.class.getName(), launch.getComponent().getClassName());

        StoreServer store = new StoreServer();
        try {
            // Points the first run's store lookups at this local server.
            PreferenceUtils.putResourceValue(R.string.key_store_url, store.url());
            // The class is loaded from the intent's component name, so the check follows whatever
            // the launcher entry names.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                    .setup().get();
            View title = activity.findViewById(R.id.initTitle);
            assertNotNull(title);
            assertTrue(title.isShown());
        } finally {
            store.stop();
        }
    }
}
