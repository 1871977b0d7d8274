// Stand-in for Google Play services GCM (play-services-gcm, not served here): the task scheduler.
// It runs nothing; schedule keeps each task, in order, in a list a test can read (and clear).
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GcmNetworkManager {

    private static final GcmNetworkManager instance = new GcmNetworkManager();

    private final ArrayList<Task> scheduledTasks = new ArrayList<>();

    public static GcmNetworkManager getInstance(Context context) {
        return instance;
    }

    public void schedule(Task task) {
        scheduledTasks.add(task);
    }

    /** Test hook: the tasks scheduled so far, oldest first (the live list). */
    public List<Task> getScheduledTasks() {
        return scheduledTasks;
    }
}
