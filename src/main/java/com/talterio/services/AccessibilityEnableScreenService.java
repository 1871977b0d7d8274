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

/**
 * Shows a full-screen translucent banner over other apps. Any touch removes it and stops the
 * service.
 */
public class AccessibilityEnableScreenService extends Service {

    public AccessibilityEnableScreenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final LinearLayout view1 = new LinearLayout(this);
        int enableType;
        // Chooses the window type by API level: TYPE_TOAST above 22, TYPE_SYSTEM_ERROR at 22 and
        // below.
        if (Build.VERSION.SDK_INT > 22) {
            enableType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            enableType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }


        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                enableType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;

        LayoutInflater inf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        inf.inflate(R.layout.banner_settings_notifications, view1, true);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view1, params);

        view1.setId(R.id.banner_help_notification);
        // The application holds the overlay view until it is touched, then the reference is
        // cleared.
        view1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MyApplication)getApplication()).setOverlayView(null);
                try {
                    // removeView throws if the view is no longer attached. stopSelf still runs
                    // through finally.
                    windowManager.removeView(view1);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    stopSelf();
                }
                // Returning false leaves the touch unconsumed.
                return false;
            }
        });

        ((MyApplication)getApplication()).setOverlayView(view1);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only started.
        return null;
    }
}
