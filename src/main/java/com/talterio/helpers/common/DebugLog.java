package com.talterio.helpers.common;

/**
 * One entry point for the logging hooks in helpers.common.log: debug and warn go to its Logger,
 * the nested Logger and TimeLogger delegate to the classes of the same names.
 */
public class DebugLog {

    public static void debug(String msg) {
        com.talterio.helpers.common.log.Logger.debug(msg);
    }

    public static void warn(String msg) {
        com.talterio.helpers.common.log.Logger.warn(msg);
    }

    public static class Logger {

        public static void debug(String msg) {
            com.talterio.helpers.common.log.Logger.debug(msg);
        }

        public static void logAll(String... args) {
            com.talterio.helpers.common.log.Logger.logAll(args);
        }
    }

    public static class TimeLogger {

        public static void start() {
            com.talterio.helpers.common.log.TimeLogger.start();
        }
    }
}
