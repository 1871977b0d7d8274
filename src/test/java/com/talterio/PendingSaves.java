/*
 * After each test, finds any other thread whose stack holds the app's category, helpers or ui
 * classes and joins it for up to a minute, failing if it is still alive. The search repeats until
 * no such thread is left.
 */
package com.talterio;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.util.Map;

/**
 * The app works on plain threads: the first run's sorting (CategoryLoader, CategoryResolver and
 * its store lookups) and PageDataManager's saves, which write through the application that is
 * current when they end. Robolectric starts each test with a new application and fresh
 * preferences, so such a thread still running from one test would write into the next one's:
 * after each test this waits until none runs (surefire runs it as a listener). The resolver's
 * 15 s timeout is cut short, so that what it would deliver then is delivered, and saved, now.
 */
public class PendingSaves extends RunListener {
    /**
     * The prefixes are narrower than com.talterio, so the test classes in the root package never
     * count as app code.
     */
    private static final String[] APP_PARTS = {"com.talterio.category.", "com.talterio.helpers.",
            "com.talterio.ui."};

    @Override
    public void testFinished(Description description) throws InterruptedException {
        // running() is called again after each join, so threads started by one that just ended are
        // caught too.
        for (Thread thread = running(); thread != null; thread = running()) {
            // Only a timed wait with CategoryResolver on its stack is interrupted; other threads
            // are simply awaited.
            if (thread.getState() == Thread.State.TIMED_WAITING && runs(thread.getStackTrace(),
                    "com.talterio.category.CategoryResolver")) {
                thread.interrupt();
            }
            thread.join(60000);
            if (thread.isAlive()) {
                throw new AssertionError(thread + " of " + description + " still runs");
            }
        }
    }

    /** A thread other than this one that runs the app's code, or null. */
    private static Thread running() {
        // Scans every live thread's stack and returns the first match, or null when no other
        // thread runs app code.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (String part : APP_PARTS) {
                if (entry.getKey() != Thread.currentThread() && runs(entry.getValue(), part)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private static boolean runs(StackTraceElement[] stack, String classPrefix) {
        for (StackTraceElement frame : stack) {
            if (frame.getClassName().startsWith(classPrefix)) {
                return true;
            }
        }
        return false;
    }
}
