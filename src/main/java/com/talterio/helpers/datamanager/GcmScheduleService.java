/*
 * Schedules and runs the recurring offers refresh through GcmNetworkManager. scheduleOffersTask
 * books a persisted one-off task tagged updateOffers. When that task runs, onRunTask refreshes ads
 * and books the next one, so the chain continues one task at a time. onInitializeTasks books the
 * task again when scheduled tasks are reinitialized, and if scheduling is rejected the offers
 * service is started directly instead.
 */
package com.talterio.helpers.datamanager;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.talterio.helpers.common.ErrorReporter;

import java.util.Calendar;

public class GcmScheduleService extends GcmTaskService {

    /**
     * Reschedules the offers task when the scheduled tasks are initialized.
     */
    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
        scheduleOffersTask(this);
    }

    /**
     * Runs the task identified by the tag of the given parameters.
     *
     * @param taskParams parameters configuring how this task should run.
     * @return always 0.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        String tag = taskParams.getTag();

        if ("updateOffers".equals(tag)) {
            AdManager.refreshAds(getApplicationContext(), true);
            scheduleOffersTask(this);
        } else if ("updateParse".equals(tag)) {
        }
        return 0;
    }

    /**
     * The task may run anywhere in a one-hour window that opens at the computed delay, for example
     * 10800 to 14400 seconds from now.
     */
    static void scheduleOffersTask(final Context appContext) {
        int startTime = computeDelaySeconds(3);
        OneoffTask task = new OneoffTask.Builder()
                .setService(GcmScheduleService.class)
                .setTag("updateOffers")
                .setPersisted(true)
                .setRequiredNetwork(0)
                .setRequiresCharging(false)
                .setExecutionWindow(startTime, startTime + 3600) // window start and end
                .build();
        try {
            GcmNetworkManager.getInstance(appContext).schedule(task);
        } catch (IllegalArgumentException ex) {
            // A rejected schedule is reported and replaced by an immediate start of OffersService,
            // so one refresh still happens.
            ErrorReporter.report(ex);
            Intent intent = new Intent(appContext, OffersService.class);
            appContext.startService(intent);
        }
    }

    /**
     * Before 9:00 the delay is the whole hours left until 9, so 6:45 gives (9-6)*3600 = 10800.
     * From 9:00 on it is targetHour hours, so 3 gives 10800. Minutes are ignored.
     */
    private static int computeDelaySeconds(int targetHour) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int delaySeconds;
        if (hour < 9) {
            delaySeconds = (9 - hour) * 3600;
        } else {
            delaySeconds = targetHour * 3600;
        }
        return delaySeconds;
    }
}
