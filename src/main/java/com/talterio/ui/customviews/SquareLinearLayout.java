package com.talterio.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/*
 * Custom LinearLayout for square size layout
 */

/*
 * Viewgroups can be stretched unevenly by the containing viewgroup. This class intercepts the onMeasure event and
 * measures itself such that it's always a square.
 */

public class SquareLinearLayout extends LinearLayout
{
    public SquareLinearLayout(Context context, AttributeSet set)
    {
        super(context, set);
    }

    public SquareLinearLayout(Context context, AttributeSet set, int defStyleAttr)
    {
        super(context, set, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Squares the content area inside the padding, based on the size measured by super. E.g.
        // 300x200 with 10 px padding all round gives 280x180 content, which becomes 180x180, for a
        // 200x200 view.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        
        int w = width - getPaddingLeft() - getPaddingRight();
        int h = height - getPaddingTop() - getPaddingBottom();
        
        if(w > h)
        {
            w = h;
        }
        else
        {
            h = w;
        }
        
        setMeasuredDimension(getPaddingLeft() + w + getPaddingRight(), getPaddingTop() + h + getPaddingBottom());
    }
}
