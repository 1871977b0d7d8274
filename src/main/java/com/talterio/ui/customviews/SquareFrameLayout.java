package com.talterio.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/*
 * Custom FrameLayout for square sized layout
 */

public class SquareFrameLayout extends FrameLayout
{
    public SquareFrameLayout(Context context, AttributeSet attributes)
    {
        super(context, attributes);
    }

    public SquareFrameLayout(Context context, AttributeSet attributes, int defStyleAttr)
    {
        super(context, attributes, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the spec sizes, so the side is the smaller one, e.g. 400x300 gives 300x300.
        // Children keep the measurement made by super.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // An unspecified height (as in a scrolling list) gives no size, so the width stands.
        if(width > height && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
        {
            width = height;
        }
        
        setMeasuredDimension(width, width);
    }
}
