/*
 * Draws a checkbox as a rounded on/off track with a round thumb, for use inside preference rows,
 * and slides the thumb when the checked state changes. The constructors read an optional tint
 * color, and initialize() then builds the paints, the two slide runnables and a checked-change
 * listener. onDraw() measures the canvas once on its first call and then paints the track and the
 * thumb at thumbX. The listener resets thumbX and posts a runnable, and the runnable moves the
 * thumb in steps and invalidates until it reaches the end. Press state and attachment also recolor
 * and unpad the row's ancestor views.
 */
package com.talterio.ui.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talterio.R;

/*
 * Custom switch-like checkbox to be used inside preferences
 */

public class CustomCheckBoxPrefs extends CheckBox
{
    /**
     * Comes from the checkBoxTint attribute; 0 means "not set" and makes initialize() fall back to
     * a fixed color. The single-argument constructor never reads it, so it stays 0 there.
     */
    private int tintColor;
    
    private RectF trackRect;
    private RectF borderRect;
    
    private Paint checkedPaint;
    private Paint trackPaint;
    private Paint borderPaint;
    private Paint thumbPaint;

    /**
     * Offset of the thumb from the left end of the track, kept between 0 (unchecked) and viewWidth
     * - viewHeight (checked).
     */
    private float thumbX;
    private float radius;

    private int viewWidth;
    private int viewHeight;
    
    private Handler handler;
    private Runnable slideInRunnable;
    private Runnable slideOutRunnable;
    
    /**
     * True until the first onDraw() has read the canvas size; nothing sets it back to true, so the
     * size is read once and kept.
     */
    private boolean needsLayout;

    public CustomCheckBoxPrefs(Context context)
    {
        super(context);
        initialize();
    }

    public CustomCheckBoxPrefs(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Must run before initialize(), because initialize() picks the checked color from
        // tintColor.
        readStyle(context, attrs);
        initialize();
    }

    public CustomCheckBoxPrefs(Context context, AttributeSet attrs, int defAttrsStyle)
    {
        super(context, attrs, defAttrsStyle);
        readStyle(context, attrs);
        initialize();
    }

    private void readStyle(Context context, AttributeSet attrs)
    {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomCheckBoxPrefs, 0, 0);

        try
        {
            this.tintColor = a.getColor(R.styleable.CustomCheckBoxPrefs_checkBoxTint, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if(this.needsLayout)
        {
            this.viewWidth = canvas.getWidth();
            this.viewHeight = canvas.getHeight();
            
            // The border is inset 3 px on every side and is drawn over the track only while
            // unchecked.
            this.borderRect.set(3, 3, this.viewWidth -3, this.viewHeight - 3);
            this.trackRect.set(0, 0, this.viewWidth, this.viewHeight);
            
            if(this.isChecked())
            {
                // A view that is already checked on its first draw starts with the thumb at the
                // right end, with no animation.
                this.thumbX = this.viewWidth - this.viewHeight;
            }
            
            this.needsLayout = false;
            // Half the height (integer division) gives fully rounded track ends; with a height of
            // 41, the radius is 20.
            this.radius = this.viewHeight / 2;
        }
        
        if(this.isChecked())
        {
            canvas.drawRoundRect(this.trackRect, this.radius, this.radius, this.checkedPaint);
        }
        else
        {
            canvas.drawRoundRect(this.trackRect, this.radius, this.radius, this.trackPaint);
            canvas.drawRoundRect(this.borderRect, this.radius, this.radius, this.borderPaint);
        }
        
        // The thumb is painted twice, first in the track color with radius h/2 - 3 and then in
        // white with radius h/2 - 4, which leaves a 1 px ring. Its center x is h/2 + thumbX, so at
        // thumbX 0 it sits against the left end.
        canvas.drawCircle(canvas.getHeight()/2 + this.thumbX, canvas.getHeight()/2, canvas.getHeight()/2 - 3, this.trackPaint);
        canvas.drawCircle(canvas.getHeight()/2 + this.thumbX, canvas.getHeight()/2, canvas.getHeight()/2 - 4, this.thumbPaint);
    }

    private void initialize()
    {
        this.needsLayout = true;
        this.thumbX = 0f;
        
        this.handler = new Handler();

        // Moves the thumb 8 px right per run and reposts itself every 2 ms until it reaches the
        // end. For a 100x40 view the end is 60: seven steps reach 56, and the eighth step reaches
        // 64, which is clamped to 60, so the reposting stops.
        this.slideInRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                thumbX += 8;
                if(thumbX > viewWidth - viewHeight)
                {
                    thumbX = viewWidth - viewHeight;
                }
                
                CustomCheckBoxPrefs.this.invalidate();
                
                if(thumbX < viewWidth - viewHeight)
                {
                    handler.postDelayed(slideInRunnable, 2);
                }
            }
        };

        // Mirror of the slide-in step: it moves 8 px left per run, clamps at 0 and stops reposting
        // once it gets there.
        this.slideOutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                thumbX -= 8;
                if(thumbX < 0)
                {
                    thumbX = 0;
                }
                
                CustomCheckBoxPrefs.this.invalidate();
                
                if(thumbX > 0)
                {
                    handler.postDelayed(slideOutRunnable, 2);
                }
            }
        };

        this.checkedPaint = new Paint();
        this.checkedPaint.setAntiAlias(true);
        
        // A tint of 0 cannot be told apart from "not set", so a fully transparent tint also gets
        // the default color.
        if(this.tintColor != 0)
        {
            this.checkedPaint.setColor(this.tintColor);
        }
        else
        {
            this.checkedPaint.setColor(Color.rgb(33, 150, 243));
        }

        this.trackPaint = new Paint();
        this.trackPaint.setAntiAlias(true);
        this.trackPaint.setColor(Color.rgb(229,229,229));
        
        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(true);
        this.borderPaint.setColor(Color.rgb(240,240,240));
        
        this.thumbPaint = new Paint();
        this.thumbPaint.setAntiAlias(true);
        this.thumbPaint.setColor(Color.WHITE);
        
        this.trackRect = new RectF();
        this.borderRect = new RectF();

        // Before posting the animation, the listener puts the thumb at the opposite end, so the
        // slide always covers the whole track. Setting another listener on this view replaces this
        // one and so removes the animation.
        this.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked)
            {
                if(!checked)
                {
                    thumbX = viewWidth - viewHeight;
                    handler.postDelayed(slideOutRunnable, 10);
                }
                else
                {
                    thumbX = 0;
                    handler.postDelayed(slideInRunnable, 10);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Casts the parent's parent and the level above it to View, so the view must sit at least
        // three levels deep. It gives the grandparent a white background and removes padding from
        // both ancestors.
        super.onAttachedToWindow();
        ((View)getParent().getParent()).setBackgroundColor(Color.rgb(255, 255, 255));
        ((View)getParent().getParent().getParent()).setPadding(0,0,0,0);
        ((View)getParent().getParent()).setPadding(0, 0, 0, 0);
    }

    @Override
    public void setPressed(boolean value)
    {
        // Mirrors the press state onto the grandparent's background: gray while pressed, white
        // otherwise.
        super.setPressed(value);
        
        if(value)
        {
            ((View)getParent().getParent()).setBackgroundColor(Color.rgb(218, 218, 218));
        }
        else
        {
            ((View)getParent().getParent()).setBackgroundColor(Color.rgb(255, 255, 255));
        }
    }
}
