/*
 * Shows a full-screen translucent overlay with the notification-settings banner layout as soon as
 * the service is created, and registers it with MyApplication. The first touch on the overlay
 * clears that reference, removes the view from the window manager and stops the service, so the
 * overlay and the service end together.
 */
package com.talterio.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.talterio.MyApplication;
import com.talterio.R;

public class AccessibilityEnableScreenService extends Service {

    public AccessibilityEnableScreenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final LinearLayout overlayView = new LinearLayout(this);
        int windowType;
        // Above API 22 the overlay uses TYPE_TOAST; on 22 and below it uses TYPE_SYSTEM_ERROR.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            windowType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }


        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the banner becomes a child of overlayView instead of a separate
        // root.
        inflater.inflate(R.layout.banner_settings_notifications, overlayView, true);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(overlayView, params);

        overlayView.setId(R.id.banner_help_notification);
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MyApplication)getApplication()).setOverlayView(null);
                try {
                    // Removal is wrapped because it throws if the view is no longer attached.
                    windowManager.removeView(overlayView);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // stopSelf runs in finally, so the service stops even when the removal fails;
                    // returning false leaves the touch unconsumed.
                    stopSelf();
                }
                return false;
            }
        });

        ((MyApplication)getApplication()).setOverlayView(overlayView);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound.
        return null;
    }
}
