// Stand-in for Crashlytics Answers (not served here): event analytics. Events are written to the
// Android log instead of being sent.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", "logCustom " + event.eventName);
    }
}
