/*
 * Draws a checkbox as a single colored circle over a square background, with one color for
 * unchecked and another for checked. The paints are built once in every constructor, and onDraw()
 * picks the background and the circle color from isPressed() and isChecked(). Attachment and press
 * changes also recolor or unpad ancestor views, as the preference checkbox does.
 */
package com.talterio.ui.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

/*
 * Custom checkbox drawn as a colored circle for the default color option
 */

public class CustomDefaultColor extends CheckBox
{
    private Paint uncheckedPaint;
    private Paint checkedPaint;
    private Paint backgroundPaint;
    private Paint pressedPaint;
    
    public CustomDefaultColor(Context context)
    {
        super(context);
        initPaints();
    }

    public CustomDefaultColor(Context context, AttributeSet attr)
    {
        super(context, attr);
        initPaints();
    }

    public CustomDefaultColor(Context context, AttributeSet attr, int styleAttr)
    {
        super(context, attr, styleAttr);
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Does not call super, so only this background and circle are drawn, never the stock
        // checkbox graphics.
        if(isPressed())
        {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.pressedPaint);
        }
        else
        {
            canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.backgroundPaint);
        }
        
        // The circle is centered and its radius is half the height minus 4; a 48 px tall view
        // gives a radius of 20.
        int radius = canvas.getHeight()/2 - 4;
        int x = canvas.getWidth()/2;

        if(!isChecked())
        {
            canvas.drawCircle(x, canvas.getHeight()/2, radius, this.uncheckedPaint);
        }
        else
        {
            canvas.drawCircle(x, canvas.getHeight()/2, radius, this.checkedPaint);
        }
    }

    private void initPaints()
    {
        this.uncheckedPaint = new Paint();
        this.uncheckedPaint.setAntiAlias(true);
        this.uncheckedPaint.setColor(Color.parseColor("#FF5252"));
        
        this.checkedPaint = new Paint();
        this.checkedPaint.setAntiAlias(true);
        this.checkedPaint.setColor(Color.parseColor("#FF9800"));
        
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setColor(Color.WHITE);

        this.pressedPaint = new Paint();
        this.pressedPaint.setAntiAlias(true);
        this.pressedPaint.setColor(Color.rgb(218, 218, 218));
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Expects at least three View ancestors: it sets the grandparent's background to white and
        // clears the padding of the grandparent and of the level above it.
        super.onAttachedToWindow();
        ((View)getParent().getParent()).setBackgroundColor(Color.rgb(255, 255, 255));
        ((View)getParent().getParent().getParent()).setPadding(0,0,0,0);
        ((View)getParent().getParent()).setPadding(0, 0, 0, 0);
    }

    @Override
    public void setPressed(boolean value)
    {
        super.setPressed(value);

        // The press color goes on both the grandparent and this view's own background, and
        // onDraw() also paints the pressed fill over the whole canvas.
        if(value)
        {
            ((View)getParent().getParent()).setBackgroundColor(Color.rgb(218, 218, 218));
            setBackgroundColor(Color.rgb(218, 218, 218));
        }
        else
        {
            ((View)getParent().getParent()).setBackgroundColor(Color.rgb(255, 255, 255));
            setBackgroundColor(Color.rgb(255, 255, 255));
        }
    }
}
