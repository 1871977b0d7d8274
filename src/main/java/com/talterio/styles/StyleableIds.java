package com.talterio.styles;

import com.talterio.R;

/**
 * Attribute sets of the custom views, read with obtainStyledAttributes; index 0 of each is the
 * view's one attribute.
 */
public class StyleableIds {
    public static final int[] SquareImageViewS = R.styleable.SquareImageViewS;
    public static final int[] SquareGridLayout = R.styleable.SquareGridLayout;
    public static final int[] CustomCheckBoxPrefs = R.styleable.CustomCheckBoxPrefs;
}
