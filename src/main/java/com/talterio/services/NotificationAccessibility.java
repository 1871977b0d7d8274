/*
 * Accessibility service that watches notification changes and, for packages listed in the
 * badges_packages_names array, passes the notification to ScreenHelper.updateBadge. It registers
 * itself with MyApplication on connect and clears that on interrupt or destroy. serviceConnected
 * keeps the service info from being set more than once per connection.
 */
package com.talterio.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.view.accessibility.AccessibilityEvent;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.ScreenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationAccessibility extends AccessibilityService {

    private final String tag = "notificationService";
    private boolean serviceConnected;

    public NotificationAccessibility() {

    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {

            String notificationPackage = String.valueOf(event.getPackageName());
            // The package list is loaded from resources again for each event.
            List<String> packages = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.badges_packages_names)));
            if (packages.contains(notificationPackage)) {
                // Events without attached notification data are skipped.
                final Notification notification = (Notification) event.getParcelableData();
                if (notification != null) {
                    ScreenHelper.updateBadge(getApplicationContext(), notificationPackage, notification);
                }
            }
        }
    }

    @Override
    protected void onServiceConnected() {
        ((MyApplication)getApplication()).setNotificationService(this);
        if (!serviceConnected) {
            // Replaces the service configuration so it gets only notification state changes, with
            // every feedback type allowed.
            AccessibilityServiceInfo info = new AccessibilityServiceInfo();
            info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
            info.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;

            setServiceInfo(info);

            serviceConnected = true;
        }

    }

    @Override
    public void onInterrupt() {
        // Reset so the next onServiceConnected applies the service info again.
        serviceConnected = false;
        ((MyApplication)getApplication()).setNotificationService(null);
    }


    @Override
    public void onDestroy() {
        serviceConnected = false;
        ((MyApplication)getApplication()).setNotificationService(null);
        super.onDestroy();
    }
}
