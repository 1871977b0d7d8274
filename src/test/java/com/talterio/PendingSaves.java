package com.talterio;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * PageDataManager.saveAsync saves on plain threads. Robolectric starts each test with fresh
 * preferences, so a save still running from one test would write into the next one's: after each
 * test this waits until no save is running (surefire runs it as a listener).
 */
public class PendingSaves extends RunListener {
    @Override
    public void testFinished(Description description) throws InterruptedException {
        for (int i = 0; i < 500 && saving(); i++) {
            Thread.sleep(10);
        }
    }

    private static boolean saving() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith("com.talterio.helpers.PageDataManager")) {
                    return true;
                }
            }
        }
        return false;
    }
}
