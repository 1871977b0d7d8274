/*
 * An EditText that, in both constructors, replaces its typeface with a font loaded from the app's
 * assets.
 */
package com.talterio.ui.widgets.weather;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class WeatherEditText extends EditText {

    public WeatherEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context);
    }

    public WeatherEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyFont(context);
    }

    private void applyFont(Context context) {
        // The typeface is loaded anew for every view created.
        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/Aspergit.otf");
        setTypeface(font);
    }
}
