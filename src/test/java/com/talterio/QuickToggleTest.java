/*
 * Drives the quick-toggle notification end to end under Robolectric. startFromAppStart takes the
 * service intent the app's start queued, builds NotificationToggleService from it and runs one
 * start command, which posts notification 1314. view inflates that notification's RemoteViews into
 * a throwaway FrameLayout, so each call sees the buttons as they are currently posted. tap clicks
 * one and idles the main looper 100 ms so the service can repost, and lit reads whether an
 * underline shows. The controller is kept in service so tearDown can destroy it; a test that
 * destroys it itself clears the field so it is not destroyed twice.
 */
package com.talterio;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.FrameLayout;

import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.services.NotificationToggleService;
import com.talterio.ui.activities.MoreActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuickToggleTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<NotificationToggleService> service;

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void theNotificationSwitchesWifiAndBluetoothOpensMoreAndOffersAndHidesWhenOff() {
        startFromAppStart();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Wifi starts enabled, so one tap must turn it off.
        assertTrue(wifi.isWifiEnabled());
        assertTrue(lit(R.id.wifi_underline));
        tap(R.id.wifi_wrapper);
        assertFalse(wifi.isWifiEnabled());
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        TestApps.idle(100);
        assertFalse(lit(R.id.wifi_underline));

        // Bluetooth starts disabled, the opposite of wifi, so both directions of a toggle are
        // covered.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(lit(R.id.bluetooth_underline));
        tap(R.id.bluetooth_wrapper);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(lit(R.id.bluetooth_underline));
        // The adapter is still on, yet the STATE_OFF broadcast alone clears the underline, so the
        // icon follows the broadcast state rather than a fresh read of the adapter.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        TestApps.idle(100);
        assertFalse(lit(R.id.bluetooth_underline));

        tap(R.id.more_wrapper);
        Intent more = shadowOf(app).getNextStartedActivity();
        assertEquals(MoreActivity.class.getName(), more.getComponent().getClassName());
        // The extra keyed moreintent must carry 53; a missing extra would read the default 0 and
        // fail.
        assertEquals(53, more.getIntExtra("moreintent", 0));

        // A null active network is the no-connection case; the tap must then leave the no_internet
        // string as the latest toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(R.id.offers_wrapper);
        assertEquals(app.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        // Switched off in the settings while it runs.
        PreferenceUtils.putResourceValue(R.string.key_notif, false);
        // The ActivityManager shadow reports the service as running, so that syncWithSettings,
        // with the setting now off, asks to stop it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NotificationToggleService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        NotificationToggleService.syncWithSettings();
        // This is the first stop recorded since startFromAppStart drained the earlier ones, so it
        // is the stop syncWithSettings asked for.
        assertEquals(NotificationToggleService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A stop request does not destroy a controller-built service, so the test destroys it and
        // clears the field so tearDown skips it; only then must notification 1314 be gone.
        service.destroy();
        service = null;
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1314));
    }

    @Test
    public void aSecondStartKeepsOneSetOfButtons() {
        startFromAppStart();
        // A second start command (start id 2) runs on the same instance; wifi begins on, so one
        // tap leaving it off shows the click toggled exactly once.
        service.startCommand(0, 2);
        WifiManager wifi = app.getSystemService(WifiManager.class);
        tap(R.id.wifi_wrapper);
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void theTorchIconFollowsTheRearFlashWithoutAFrontCamera() {
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Only a rear camera is registered, at id 0, and there is no front camera.
        ShadowCamera.addCameraInfo(0, rear);
        // The flash modes are set on an opened camera's parameters, then the camera is released so
        // the service can open it for itself.
        Camera camera = Camera.open(0);
        Shadow.<ShadowCamera.ShadowParameters>extract(camera.getParameters())
                .setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.release();

        startFromAppStart();
        tap(R.id.torch_wrapper);
        assertTrue(lit(R.id.torch_underline));
        tap(R.id.torch_wrapper);
        assertFalse(lit(R.id.torch_underline));

        // Without a flash mode nothing lights, and the camera is not kept from other apps.
        camera = Camera.open(0);
        Shadow.<ShadowCamera.ShadowParameters>extract(camera.getParameters())
                .setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF);
        camera.release();
        tap(R.id.torch_wrapper);
        assertFalse(lit(R.id.torch_underline));
        // Reads the private fields torchController and camera by reflection, so renaming either
        // field in the service breaks this check.
        assertNull(ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "torchController"), "camera"));
    }

    /** The service as the app's start asked for it. */
    private void startFromAppStart() {
        Intent started = BackgroundTest.startedService(NotificationToggleService.class);
        // The loop body is empty: each call removes one recorded stop, so the loop drains them all
        // and later getNextStoppedService calls see only stops the test causes.
        while (shadowOf(app).getNextStoppedService() != null) {
            // The start stops any earlier instance first.
        }
        service = Robolectric.buildService(NotificationToggleService.class, started).create().startCommand(0, 1);
    }

    /** A view of notification 1314 as the status bar shows it. */
    private View view(int id) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1314);
        // apply inflates a fresh copy on every call, so views must be looked up again after each
        // tap rather than kept.
        return notification.contentView.apply(app, new FrameLayout(app)).findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
        TestApps.idle(100);
    }

    private boolean lit(int underlineId) {
        // VISIBLE counts as lit; both INVISIBLE and GONE count as off.
        return view(underlineId).getVisibility() == View.VISIBLE;
    }
}
