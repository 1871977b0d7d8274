/*
 * Measures wall-clock time since start and since the previous checkpoint, reporting both through
 * Logger as minutes:seconds:milliseconds; start must run first so startTime and lastTime are
 * reset.
 */
package com.talterio.helpers.common.log;

public class TimeLogger {
    private static long startTime;
    private static long lastTime;

    public static void start() {
        lastTime = 0;
        startTime = System.currentTimeMillis();
    }


    public static void logTiming(String msg) {
        StringBuilder sb = new StringBuilder(msg);
        // Pads the label to at least 35 characters so the timing columns line up.
        while (sb.length() < 35) {
            sb.append(" ");
        }
        long time = System.currentTimeMillis() - startTime;
        // Fields are not zero-padded: 125042 ms elapsed gives ": 2:5:42".
        String timingS = ": " + time / 1000 / 60 + ":" + time / 1000 % 60 + ":" + time % 1000;

        long diffTime = time - lastTime;
        String diffTimingS = ": " + diffTime / 1000 / 60 + ":" + diffTime / 1000 % 60 + ":" + diffTime % 1000;

        lastTime = time;

        Logger.log(sb + timingS + "  Diff time: " + diffTimingS);
    }


}
