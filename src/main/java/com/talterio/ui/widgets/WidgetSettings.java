/*
 * Keeps an enabled flag per instance, plus a static index and placeholder label shared by every
 * instance.
 */
package com.talterio.ui.widgets;

import android.content.Context;

import com.talterio.helpers.common.AppContextHolder;

public class WidgetSettings {

    public static int index = 0;
    private boolean enabled = false;
    /**
     * Fetched from the holder each time an instance is built.
     */
    private Context context = AppContextHolder.getInstance().getContext();
    public static String emptyLabel = "?";

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
