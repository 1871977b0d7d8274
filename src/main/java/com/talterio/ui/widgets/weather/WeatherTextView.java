/*
 * A TextView whose constructors both call configure, whose body is empty, so it behaves as a plain
 * TextView.
 */
package com.talterio.ui.widgets.weather;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class WeatherTextView extends TextView {

    public WeatherTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    public WeatherTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure(context);
    }

    private void configure(Context context) {
    }
}
