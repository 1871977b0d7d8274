/*
 * Measures an ImageView as a square whose side is the smaller of the two spec sizes minus a
 * padding. The padding is read from the squareImagePadding attribute in dp when the view is built
 * with attributes, can be replaced later through setPadding(int), and is kept in pixels. Changing
 * it requests a redraw and a new measurement.
 */
package com.talterio.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talterio.R;

/*
 * Custom square ImageView reduced by a padding
 */

public class SquareImageViewS extends ImageView
{
    /**
     * Pixels taken off both the width and the height of the measured square; it stays 0 unless the
     * attribute or setPadding(int) sets it.
     */
    private int padding;
    
    public SquareImageViewS(Context context)
    {
        super(context);
    }

    public SquareImageViewS(Context context, AttributeSet attributes)
    {
        super(context, attributes);

        TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.SquareImageViewS, 0, 0);

        try
        {
            this.padding = a.getInteger(R.styleable.SquareImageViewS_squareImagePadding, 0);
            // Attribute value in dp times display density, truncated to an int pixel count.
            this.padding = (int)(this.padding * getResources().getDisplayMetrics().density);
        }
        finally
        {
            a.recycle();
        }
    }

    public SquareImageViewS(Context context, AttributeSet attributes, int defStyleAttr)
    {
        super(context, attributes, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The image's own measurement by super is overwritten; for a 200 by 240 spec with 12 px of
        // padding the result is 188 by 188.
        if(width > height)
        {
            width = height;
        }

        setMeasuredDimension(width - this.padding, width - this.padding);
    }

    public int getPadding()
    {
        return this.padding;
    }

    /**
     * The argument is in dp, as with the attribute; this overload leaves the ImageView's regular
     * padding untouched.
     */
    public void setPadding(int padding)
    {
        this.padding = (int)(padding * getResources().getDisplayMetrics().density);

        invalidate();
        requestLayout();
    }
}
