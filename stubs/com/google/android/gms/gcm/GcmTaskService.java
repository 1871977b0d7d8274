// Stand-in for Google Play services GCM (play-services-gcm, not served here): the service that
// runs scheduled tasks. Nothing runs them here; a test calls onRunTask itself.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        // The real GcmTaskService returns a binder here; this stub returns null.
        return null;
    }
}
