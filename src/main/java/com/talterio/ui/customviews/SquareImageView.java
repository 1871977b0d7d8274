package com.talterio.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/*
 * Custom ImageView for square sized images
 */

public class SquareImageView extends ImageView
{
    public SquareImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the spec sizes, so the side is the smaller one, e.g. 400x300 gives 300x300.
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
