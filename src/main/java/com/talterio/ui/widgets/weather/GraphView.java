/*
 * Plots two series as white points joined by lines, one point centred in each of five equal-width
 * sections. onDraw maps each value into the height left after a 7 px margin top and bottom, using
 * minValue and range, and rebuilds both paths on every draw.
 */
package com.talterio.ui.widgets.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GraphView extends ImageView {

    /**
     * Paired with lowValues by index; lowValues must be at least as long, since the loop runs over
     * highValues.
     */
    private float[] highValues;
    private float[] lowValues;
    private Paint linePaint;
    private Paint highPointPaint;
    private Paint lowPointPaint;
    private Path highPath;
    private Path lowPath;
    /**
     * minValue maps to the plot bottom; range is the value span that fills its full height.
     */
    private float minValue;
    private float range;

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int padding = 7;
        float h = canvas.getHeight() - 2 * padding;
        int w = canvas.getWidth();
        // Integer division, e.g. width 203 gives 40 px sections with points at 20, 60, 100 and so
        // on.
        float sectionW = w / 5;

        if(highValues != null) {
            highPath.reset();
            lowPath.reset();
            for(int i = 0; i < highValues.length; i++) {
                float highY;
                float lowY;
                // Both branches compute value minus minValue. Example: height 114 gives h 100;
                // minValue -5, range 20 and value 5 give y = 107 - 10*100/20 = 57.
                if(minValue < 0) {
                    highY = h + padding - ((highValues[i] + Math.abs(minValue)) * h / range);
                    lowY = h + padding - ((lowValues[i] + Math.abs(minValue)) * h / range);
                } else {
                    highY = h + padding - ((highValues[i] - minValue) * h / range);
                    lowY = h + padding - ((lowValues[i] - minValue) * h / range);
                }
                highY = Math.round(highY);
                lowY = Math.round(lowY);
                float pointX = i * sectionW + sectionW / 2;
                canvas.drawPoint(pointX, highY, highPointPaint);
                canvas.drawPoint(pointX, lowY, lowPointPaint);
                if(i == 0) {
                    highPath.moveTo(pointX, highY);
                    lowPath.moveTo(pointX, lowY);
                } else {
                    highPath.lineTo(pointX, highY);
                    lowPath.lineTo(pointX, lowY);
                }
                canvas.drawPath(highPath, linePaint);
                canvas.drawPath(lowPath, linePaint);
            }
        }
    }

    private void init() {
        highPath = new Path();
        lowPath = new Path();
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.WHITE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeWidth(4);
        lowPointPaint = new Paint(linePaint);
        lowPointPaint.setColor(Color.WHITE);
        // With the round cap each 14 px point draws as a dot; highPointPaint copies this look.
        lowPointPaint.setStrokeWidth(14);
        highPointPaint = new Paint(lowPointPaint);
    }
}
