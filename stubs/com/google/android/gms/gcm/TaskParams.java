// Stand-in for Google Play services GCM (play-services-gcm, not served here): the parameters
// GcmTaskService.onRunTask receives; a test builds them with the tag of the task to run.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
