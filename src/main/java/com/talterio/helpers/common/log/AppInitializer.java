/*
 * Application startup hook; initialize performs no work at all.
 */
package com.talterio.helpers.common.log;

import android.app.Application;

public class AppInitializer {

    public static void initialize(Application application) {
        // Nothing to initialize.
    }

}
