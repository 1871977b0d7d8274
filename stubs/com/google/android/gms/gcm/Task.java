// Stand-in for Google Play services GCM (play-services-gcm, not served here): a task as handed to
// GcmNetworkManager.schedule. It only carries what its builder set; a test reads it back through
// the getters.
package com.google.android.gms.gcm;

public abstract class Task {

    private final String serviceName;
    private final String tag;
    private final boolean persisted;
    private final int requiredNetwork;
    private final boolean requiresCharging;

    Task(String serviceName, String tag, boolean persisted, int requiredNetwork, boolean requiresCharging) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.persisted = persisted;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }
}
