package com.talterio;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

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

        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        View title = activity.findViewById(R.id.initTitle);
        assertNotNull(title);
        assertTrue(title.isShown());
    }
}
