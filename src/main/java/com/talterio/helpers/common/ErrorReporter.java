/*
 * Sends caught throwables to Crashlytics; report simply delegates to reportException, while
 * reportError also prints the stack trace locally.
 */
package com.talterio.helpers.common;

import com.crashlytics.android.Crashlytics;

public class ErrorReporter {
    public static void report(Exception ex) {
        reportException(ex);
    }

    public static void reportError(Error e) {
        Crashlytics.logException(e);
        e.printStackTrace();
    }

    public static void reportException(Exception e) {
        Crashlytics.logException(e);
    }
}
