/*
 * Starts the app as a user would and saves how each screen looks. It installs six launcher apps,
 * points the store URL at a local StoreServer and opens the launcher activity. It then waits for
 * the Go button, clicks it, follows the activity that click starts and, on the home screen,
 * switches to page 1. follow turns an intent into a set-up activity, and write draws an activity's
 * window into a numbered PNG; the screen counter is the only state they share.
 */
package com.talterio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.store.StoreServer;
import com.talterio.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (README: `mvn test -Dtest=AppStart`): a few
 * installed launcher apps, the store stand-in (stubs/store) as the store, the MAIN/LAUNCHER
 * activity resolved from the manifest, then each screen the app reaches (and the home screen's
 * apps page) is written as a PNG under target/screens/. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    private int screen;

    @Test
    public void start() throws Exception {
        StoreServer store = new StoreServer();
        // Set before any activity is built, so the app's first store request goes to the local
        // server.
        PreferenceUtils.putResourceValue(R.string.key_store_url, store.url());
        TestApps.install("com.whatsapp", "WhatsApp");
        TestApps.install("com.skype.raider", "Skype");
        TestApps.install("com.king.candycrushsaga", "Candy Crush");
        TestApps.install("com.spotify.music", "Spotify");
        TestApps.install("com.example.notes", "Notes");
        TestApps.install("com.example.puzzle", "Puzzle");

        Activity activity = follow(TestApps.launcherIntent());
        View go = activity.findViewById(R.id.initBtnGo);
        // The button is looked up once; the loop gives it up to 100 idle steps of 100 ms to be
        // shown with a click listener.
        for (int i = 0; i < 100 && (go == null || !go.isShown() || !go.hasOnClickListeners()); i++) {
            TestApps.idle(100);
        }
        write(activity);
        if (go != null && go.hasOnClickListeners()) {
            go.performClick();
            TestApps.idle(1500);
            write(activity);
            Intent next = null;
            // Up to 300 rounds: each runs 100 ms of queued main-thread work and sleeps 50 ms of
            // real time so background threads can finish.
            for (int i = 0; i < 300 && next == null; i++) {
                TestApps.idle(100);
                Thread.sleep(50);
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next != null) {
                activity = follow(next);
                TestApps.idle(1000);
                write(activity);
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).getViewPager().setCurrentItem(1);
                    TestApps.idle(1000);
                    write(activity);
                }
            }
        }
        store.stop();
    }

    private Activity follow(Intent intent) throws Exception {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            // An implicit intent, such as the MAIN/LAUNCHER one, is resolved to the activity the
            // manifest declares for it.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            name = info.activityInfo.name;
        }
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // window has a size before write draws it.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private void write(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // For example, the third capture, if it is of the home activity, is written as
        // 03-MainActivity.png.
        File file = new File(dir, String.format("%02d-%s.png", ++screen, activity.getClass().getSimpleName()));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
