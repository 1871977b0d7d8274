// Stand-in for Google Play services GCM (play-services-gcm, not served here): a task that runs
// once within an execution window (seconds from now), built with OneoffTask.Builder.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder.serviceName, builder.tag, builder.persisted, builder.requiredNetwork, builder.requiresCharging);
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    public static class Builder {

        private String serviceName;
        private String tag;
        private boolean persisted;
        private int requiredNetwork;
        private boolean requiresCharging;
        private long windowStart;
        private long windowEnd;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPersisted(boolean persisted) {
            this.persisted = persisted;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        /**
         * Builds without checks, unlike the real builder, which throws when the service, tag or
         * execution window is missing or the window is invalid; here an unset window reads 0 to 0.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
