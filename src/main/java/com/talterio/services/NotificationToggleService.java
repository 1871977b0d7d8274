/*
 * Keeps an ongoing notification with torch, Wi-Fi, Bluetooth, more and offers buttons posted while
 * the service runs. The first onStartCommand registers with EventBus, builds the RemoteViews
 * layout, registers one runtime receiver per toggle button and posts notification 1314. Later
 * starts return at once. Button taps arrive as broadcasts carrying this instance's random token,
 * which the receivers check before switching the torch, Wi-Fi or Bluetooth. Icon changes come back
 * through EventBus events and the flashlight listener callback; each path edits the shared
 * remoteViews and reposts the builder, and onDestroy cancels the notification and undoes the
 * registrations.
 */
package com.talterio.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.talterio.R;
import com.talterio.data.Choice;
import com.talterio.data.Toggle;
import com.talterio.helpers.camera.CameraListener;
import com.talterio.helpers.camera.FlashlightController;
import com.talterio.helpers.device.DeviceHelper;
import com.talterio.helpers.device.PreferenceUtils;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.common.log.Logger;
import com.talterio.receivers.OffersBroadcastReceiver;
import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.MoreActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * NotificationToggles class container for creating all notifications type toggles
 */
public class NotificationToggleService extends Service implements CameraListener {
    private NotificationCompat.Builder builder;
    /**
     * This is the same object passed to setContent, so every later edit to it shows up on the next
     * builder.build() and notify.
     */
    private RemoteViews              remoteViews;
    private NotificationManager      notificationManager;
    private TorchReceiver            torchReceiver;
    private WifiReceiver             wifiReceiver;
    private BluetoothReceiver        bluetoothReceiver;
    private FlashlightController     torchController;
    /**
     * 128 random bits written in hex, so up to 32 digits. Each service instance gets a new value,
     * so the receivers ignore intents that carry an earlier instance's token.
     */
    private final String             toggleToken = new BigInteger(128, new SecureRandom()).toString(16);

    /**
     * The action picks the receiver's IntentFilter, setPackage limits delivery to components of
     * this app, and the token extra is what isToggleIntent compares.
     */
    private Intent toggleIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra("toggleToken", toggleToken);
        return intent;
    }

    /**
     * equals is called on the field, so a missing extra (null) simply compares false and the
     * intent is dropped.
     */
    private boolean isToggleIntent(Intent intent) {
        return intent != null && toggleToken.equals(intent.getStringExtra("toggleToken"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start of a running service comes here again: it is set up on the first one only.
        if (EventBus.getDefault().isRegistered(this)) {
            // START_STICKY asks the system to recreate the service after it is killed; the new
            // instance is not registered yet, so setup runs again on it.
            return START_STICKY;
        }
        // Registration is the already-set-up flag tested above, so it has to happen on the first
        // start before anything else returns.
        EventBus.getDefault().register(this);
        buildNotification(1314);
        torchController = new FlashlightController();
        // Results of toggle() come back to this service through onFlashStateChanged or onError.
        torchController.setListener(this);

        return START_STICKY;
    }

    @Subscribe
    public void onEventWiFiState(Choice eventWifiStatus) {
        Logger.debug("onEventWifiStatus: " + eventWifiStatus.selected);
        // Only the Wi-Fi image and underline change, driven by the event's selected flag, followed
        // by a repost.
        updateWifiIcon(eventWifiStatus.selected);
    }

    @Subscribe
    public void onEventBlueToothState(Toggle eventBlueToothStatus) {
        Logger.debug("onEventWifiStatus: " + eventBlueToothStatus.enabled);
        // Same for Bluetooth, driven by the event's enabled flag.
        updateBluetoothIcon(eventBlueToothStatus.enabled);
    }

    public static void syncWithSettings() {
        // The preference defaults to on when unset. Enabled but stopped leads to a stop followed
        // by a start; disabled but running leads to a stop; the two matching states do nothing.
        boolean notificationsEnabled = PreferenceUtils.getBooleanResource(R.string.key_notif, true);
        boolean isRunning = DeviceHelper.isServiceRunning(NotificationToggleService.class);
        Context context = AppContextHolder.getInstance().getContext();

        if (notificationsEnabled && !isRunning) {
            hideToggle(context);
            showToggle(context);
        } else if (!notificationsEnabled && isRunning) {
            hideToggle(context);
        }
    }

    public static void showToggle(Context context) {
        Logger.debug("showNotificationToggle");
        // Repeated calls each reach onStartCommand, where the EventBus check keeps them from
        // rebuilding the notification.
        context.startService(new Intent(context, NotificationToggleService.class));
    }

    public static void hideToggle(Context context) {
        Logger.debug("hideNotificationToggle");
        // Stopping leads to onDestroy, which cancels the notification.
        context.stopService(new Intent(context, NotificationToggleService.class));
    }

    private void buildNotification(int id) {
        // Called once per instance; id must stay equal to the 1314 used by every later notify and
        // by cancel in onDestroy.
        builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_menu_home)
                .setOngoing(true)
                .setContentTitle("")
                .setContentText("")
                .setPriority(NotificationCompat.PRIORITY_MAX);

        Intent resultIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and removes activities
        // above it, instead of stacking a new instance.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int requestCode = 999;

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),
                requestCode,
                resultIntent,
                0
        );

        builder.setContentIntent(resultPendingIntent);
        // The setup methods below write images and click intents into this object, so it must
        // exist before they run.
        remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);

        setupTorchButton();
        setupWifiButton();
        setupBluetoothButton();
        setupMoreButton();
        setupOffersButton();
        builder.setContent(remoteViews);

        // Assigned before updateConnectivityIcons, which reposts through it.
        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
        Logger.debug("manager.notify(..)");

        // Reading the Bluetooth state can throw SecurityException when permission is missing; it
        // is reported and the notification stays as posted above.
        try {
            updateConnectivityIcons(isBluetoothEnabled(), isWifiEnabled());
        } catch (SecurityException e) {
            ErrorReporter.report(e);
        }
    }

    private boolean isBluetoothEnabled() throws SecurityException {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // False when the device has no Bluetooth adapter, because getDefaultAdapter then returns
        // null.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    private boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Only WIFI_STATE_ENABLED counts as on; enabling, disabling and unknown states read as
        // off.
        return wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    private void setupTorchButton() {
        // The torch is first drawn as off. updateTorchIcon changes it only after FlashlightController
        // reports a state.
        Bitmap icon = drawableToBitmap(getResources().getDrawable(R.drawable.torch_off));
        remoteViews.setImageViewBitmap(R.id.torch_image, icon);

        torchReceiver = new TorchReceiver();
        // Registered at runtime under the action that toggleIntent puts on the click broadcast;
        // onDestroy unregisters it.
        registerReceiver(torchReceiver, new IntentFilter("torchIntent"));

        // 1314 / 1200 is integer division giving 1, so the torch, Wi-Fi, Bluetooth, offers and
        // more buttons use request codes 1, 2, 4, 6 and 8. FLAG_UPDATE_CURRENT replaces the extras
        // of an existing matching PendingIntent, so a recreated service's new token replaces the
        // old one.
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
                this,
                1314 / 1200,
                toggleIntent("torchIntent"),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(R.id.torch_wrapper, clickPendingIntent);
    }

    private void setupMoreButton() {
        Intent notificationIntent = new Intent(getBaseContext(), MoreActivity.class);
        notificationIntent.putExtra("moreintent", 53);
        // Flags 0 returns any existing matching PendingIntent unchanged, extras included.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 1314 / 1200 * 8, notificationIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.more_wrapper, pendingIntent);
    }

    private void setupWifiButton() {
        wifiReceiver = new WifiReceiver();
        registerReceiver(wifiReceiver, new IntentFilter("wifiIntent"));
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
                getBaseContext(),
                1314 / 1200 * 2,
                toggleIntent("wifiIntent"),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(R.id.wifi_wrapper, clickPendingIntent);
    }

    private void setupBluetoothButton() {
        bluetoothReceiver = new BluetoothReceiver();
        registerReceiver(bluetoothReceiver, new IntentFilter("bluetoothIntent"));
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
                getBaseContext(),
                1314 / 1200 * 4,
                toggleIntent("bluetoothIntent"),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        remoteViews.setOnClickPendingIntent(R.id.bluetooth_wrapper, clickPendingIntent);
    }

    private void setupOffersButton() {
        // An explicit broadcast to OffersBroadcastReceiver; it is not registered here and does not
        // go through the token check.
        Intent notificationIntent = new Intent(getBaseContext(), OffersBroadcastReceiver.class);
        PendingIntent offersPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1314 / 1200 * 6, notificationIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.offers_wrapper, offersPendingIntent);
    }

    @Override
    public void onDestroy() {
        // Cancels the id posted in buildNotification, then drops the EventBus and receiver
        // registrations so this instance receives no more events.
        notificationManager.cancel(1314);
        EventBus.getDefault().unregister(this);

        unregisterReceivers();
        super.onDestroy();
    }

    private void unregisterReceivers() {
        Logger.debug("=== unregisterReceivers ===");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is dropped here, and the calls after the one that threw are not made.
        try {
            unregisterReceiver(torchReceiver);
            unregisterReceiver(wifiReceiver);
            unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException ignore) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started and stopped, never bound.
        return null;
    }

    /**
     * Returns null for drawables with no positive intrinsic size. Otherwise it renders at that
     * size: a 48×48 icon gives a 48×48 ARGB_8888 bitmap of 48*48*4 = 9216 bytes.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable.getIntrinsicWidth() >= 1 && drawable.getIntrinsicHeight() >= 1) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(bitmap);
            // draw() paints into the drawable's bounds, which start empty, so they must be set to
            // the bitmap size first.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Sets both icons and underlines, then posts once for both. INVISIBLE rather than GONE keeps
     * the underline's space, so the row does not shift.
     */
    private void updateConnectivityIcons(boolean bluetoothIsOn, boolean wifiIsOn) {
        Drawable bluetoothIcon;

        if (bluetoothIsOn) {
            bluetoothIcon = getResources().getDrawable(R.drawable.bluetooth_on);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.VISIBLE);
        } else {
            bluetoothIcon = getResources().getDrawable(R.drawable.bluetooth_off);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.INVISIBLE);
        }
        Bitmap bluetoothBitmap = drawableToBitmap(bluetoothIcon);
        remoteViews.setImageViewBitmap(R.id.bluetooth_image, bluetoothBitmap);


        Drawable wifiIcon;
        if (wifiIsOn) {
            wifiIcon = getResources().getDrawable(R.drawable.wifi_on);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.VISIBLE);
        } else {
            wifiIcon = getResources().getDrawable(R.drawable.wifi_off);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.INVISIBLE);
        }
        Bitmap wifiBitmap = drawableToBitmap(wifiIcon);
        remoteViews.setImageViewBitmap(R.id.wifi_image, wifiBitmap);

        notificationManager.notify(1314, builder.build());
    }

    /**
     * Same as the Wi-Fi half of updateConnectivityIcons, with its own notify.
     */
    private void updateWifiIcon(boolean turnedOn) {
        Drawable wifiIcon;
        if (turnedOn) {
            wifiIcon = getResources().getDrawable(R.drawable.wifi_on);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.VISIBLE);
        } else {
            wifiIcon = getResources().getDrawable(R.drawable.wifi_off);
            remoteViews.setViewVisibility(R.id.wifi_underline, View.INVISIBLE);
        }
        Bitmap wifiBitmap = drawableToBitmap(wifiIcon);
        remoteViews.setImageViewBitmap(R.id.wifi_image, wifiBitmap);

        notificationManager.notify(1314, builder.build());
    }

    /**
     * Same as the Bluetooth half of updateConnectivityIcons, with its own notify.
     */
    private void updateBluetoothIcon(boolean turnedOn) {
        Drawable bluetoothIcon;
        if (turnedOn) {
            bluetoothIcon = getResources().getDrawable(R.drawable.bluetooth_on);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.VISIBLE);
        } else {
            bluetoothIcon = getResources().getDrawable(R.drawable.bluetooth_off);
            remoteViews.setViewVisibility(R.id.bluetooth_underline, View.INVISIBLE);
        }
        Bitmap bluetoothBitmap = drawableToBitmap(bluetoothIcon);
        remoteViews.setImageViewBitmap(R.id.bluetooth_image, bluetoothBitmap);

        notificationManager.notify(1314, builder.build());
    }

    /**
     * This only changes remoteViews; onFlashStateChanged posts the notify.
     */
    private void updateTorchIcon(boolean turnedOn) {
        Drawable torchIcon;

        if (turnedOn) {
            torchIcon = getResources().getDrawable(R.drawable.torch_on);
            remoteViews.setViewVisibility(R.id.torch_underline, View.VISIBLE);
        } else {
            torchIcon = getResources().getDrawable(R.drawable.torch_off);
            remoteViews.setViewVisibility(R.id.torch_underline, View.INVISIBLE);
        }

        Bitmap torchBitmap = drawableToBitmap(torchIcon);
        remoteViews.setImageViewBitmap(R.id.torch_image, torchBitmap);
    }

    // receivers
    public class TorchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isToggleIntent(intent)) {
                return;
            }
            // The icon is not changed here; it follows the controller's onFlashStateChanged
            // callback.
            refreshTorch();
        }
    }

    public class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isToggleIntent(intent)) {
                return;
            }
            Logger.debug("WifiButtonListener");

            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Any state other than WIFI_STATE_ENABLED, including enabling or disabling, turns
            // Wi-Fi on. The icon is not redrawn here; it changes only through onEventWiFiState.
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                wifiManager.setWifiEnabled(false);
            } else {
                wifiManager.setWifiEnabled(true);
            }
        }
    }

    public class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isToggleIntent(intent)) {
                return;
            }
            Logger.debug("BlueToothButtonListener");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // No adapter means nothing happens. enable() and disable() only start the switch, so
            // the icon is set to the requested state before the adapter has finished changing.
            if (bluetoothAdapter != null) {
                if (bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.disable();
                    updateBluetoothIcon(false);
                } else {
                    bluetoothAdapter.enable();
                    updateBluetoothIcon(true);
                }
            }
        }
    }

    private void refreshTorch() {
        // Returns without waiting; the new state arrives later through onFlashStateChanged, or
        // onError.
        torchController.toggle();
    }

    @Override
    public void onFlashStateChanged(boolean isOn) {
        Logger.debug("onFlashStateChanged: " + isOn);
        updateTorchIcon(isOn);
        notificationManager.notify(1314, builder.build());
    }

    @Override
    public void onError(String errorMessage) {
        // Only logs, so the torch icon keeps its last drawn state.
        Logger.debug("onFlashError: " + errorMessage);
    }
}
