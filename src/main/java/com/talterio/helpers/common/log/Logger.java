/*
 * Static logging entry points called by TimeLogger and the device helpers; logAll joins its
 * arguments with tab-bar separators into a local builder.
 */
package com.talterio.helpers.common.log;

/**
 * Logging hooks; every call is a no-op.
 */
public class Logger {


    public static void debug(String msg) {
    }


    public static void log(String msg) {
    }

    public static void warn(String msg) {
    }


    public static void logAll(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String msg : args) {
            sb.append(msg).append("\t| ");
        }
    }


}
