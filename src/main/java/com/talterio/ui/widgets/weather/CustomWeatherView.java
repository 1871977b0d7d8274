/*
 * Draws a square badge of a centred temperature text and an icon, first as a timed intro and then
 * as a fixed layout. showWeather sets the content and schedules frameTask, which only invalidates;
 * onDraw then calls drawIntro, which draws one frame, advances phase and posts frameTask again.
 * Phases run -2 (waiting), -1 (growing, fading circle), 0 (measuring), 1 (text slide), 2 (icon
 * slide) and 3 (final frame).
 */
package com.talterio.ui.widgets.weather;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talterio.helpers.device.DeviceHelper;

public class CustomWeatherView extends ImageView {

    /**
     * Static, so shared by every instance: once any view reaches phase 3, all views draw the
     * static layout.
     */
    private static boolean staticLayout = false;
    /**
     * Static as well; every construction rewrites it with 4 dp in pixels, the icon's top offset.
     */
    private static int bitmapTop = 0;
    private Paint textPaint;
    private Paint circlePaint;
    private Handler handler;
    private Bitmap icon;
    private String text;
    private Runnable frameTask;
    private Rect textBounds;
    private float textX;
    private float iconX;
    private float textStep;
    private float iconStep;
    private float textSlide;
    private float iconSlide;
    private float maxRadius;
    private float radius;
    private float radiusStep;
    private int phase;
    private int padding;

    public CustomWeatherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomWeatherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        bitmapTop = DeviceHelper.dpToPx(4);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            // Old platforms skip the intro animation and draw the static layout
            staticLayout = true;
        }
        // The no-argument Handler binds to the constructing thread's Looper, so frames run on that
        // thread.
        handler = new Handler();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#ffffff"));
        circlePaint = new Paint(textPaint);
        textBounds = new Rect();
        // The first run lifts phase from -2 to -1 so drawIntro starts the circle; later phases are
        // left alone.
        frameTask = new Runnable() {
            @Override
            public void run() {
                if(phase < -1) {
                    phase = -1;
                }
                invalidate();
            }
        };
        text = "";
        phase = -2;
        // Negative radius makes drawIntro size the circle on its first frame, when the canvas size
        // is known.
        radius = -10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(!staticLayout) {
            drawIntro(canvas);
        } else {
            // Text is a quarter of the height, e.g. 50 px on a 200 px view, with its baseline half
            // the text height above the bottom.
            int textSize = canvas.getHeight() / 4;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            textX = (canvas.getWidth() / 2) - textBounds.width() / 2;
            canvas.drawText(text, textX,
                    canvas.getHeight() - textBounds.height() / 2, textPaint);
            if (icon != null) {
                iconX = (canvas.getWidth() / 2) - (icon.getWidth() / 2);
                canvas.drawBitmap(icon, iconX, bitmapTop, null);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // this makes us a square
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Smaller side minus padding, e.g. 300 by 400 with 20 px padding gives 280 by 280.
        int dimension = width <= height ? width : height;
        dimension -= padding;

        setMeasuredDimension(dimension, dimension);
    }

    private void drawIntro(Canvas canvas) {
        if(phase == -1) {
            if(radius < 0) {
                maxRadius = canvas.getWidth() / 2;
                // Fifteen steps span the radius, e.g. a 200 px canvas gives maxRadius 100 and
                // steps of about 6.67.
                radiusStep = maxRadius / 15;
                radius = 0;
            }
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2,
                    radius, circlePaint);
            radius += radiusStep;
            circlePaint.setAlpha(255 - ((int) (radius * 255 / maxRadius)));
            // Ends two steps short of maxRadius, near 86.7 in that example, pausing 100 ms before
            // phase 0.
            if(radius > maxRadius - 2 * radiusStep) {
                phase = 0;
                handler.postDelayed(frameTask, 100);
            } else {
                handler.postDelayed(frameTask, 1);
            }
        } else if(phase == 0) {
            if (icon != null) {
                iconX = (canvas.getWidth() / 2) - (icon.getWidth() / 2);
            }
            int textSize = canvas.getHeight() / 4;
            textPaint.setTextSize(textSize);
            // With empty text nothing is posted, so the view stays in phase 0 until something else
            // redraws it.
            if(text != null && !text.isEmpty()) {
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                textX = (canvas.getWidth() / 2) - textBounds.width() / 2;
                // Slides start a third of the text width left of rest and shrink in tenths, e.g.
                // 90 px text gives 30 px in 3 px steps.
                textSlide = textBounds.width() / 3;
                iconSlide = textSlide;
                textStep = textSlide / 10;
                iconStep = textStep;
                phase = 1;
                handler.postDelayed(frameTask, 1);
            }
        } else if(phase == 1) {
            if(text != null && !text.isEmpty()) {
                canvas.drawText(text, textX - textSlide,
                        canvas.getHeight() - textBounds.height() / 2, textPaint);
                if (textSlide > 0) {
                    textSlide -= textStep;
                    handler.postDelayed(frameTask, 1);
                } else {
                    phase = 2;
                    handler.postDelayed(frameTask, 1);
                }
            }
        } else if(phase == 2) {
            // Phase 2 slides the icon in; without an icon it goes straight to phase 3.
            if (icon == null) {
                phase = 3;
                handler.postDelayed(frameTask, 1);
            } else {
                // Text stays at rest while the icon slides.
                if(text != null && !text.isEmpty()) {
                    canvas.drawText(text, textX,
                            canvas.getHeight() - textBounds.height() / 2, textPaint);
                }
                canvas.drawBitmap(icon, iconX - iconSlide, bitmapTop, null);
                if (iconSlide > 0) {
                    iconSlide -= iconStep;
                } else {
                    phase = 3;
                }
                handler.postDelayed(frameTask, 1);
            }
        } else if(phase == 3) {
            if(text != null && !text.isEmpty()) {
                canvas.drawText(text, textX,
                        canvas.getHeight() - textBounds.height() / 2, textPaint);
            }
            if (icon != null) {
                canvas.drawBitmap(icon, iconX, bitmapTop, null);
            }
            // No frame is posted from here, so the intro ends.
            staticLayout = true;
        }
    }

    public void showWeather(int iconRes, String temperature, int delay) {
        // iconRes is a drawable resource id; temperature is shown as is.
        icon = BitmapFactory.decodeResource(getResources(), iconRes);
        text = temperature;
        // delay is in ms before the intro starts.
        handler.postDelayed(frameTask, delay);
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        // Converts dp to pixels, e.g. 10 at density 2 gives 20, then re-measures so onMeasure
        // subtracts it.
        this.padding = (int) (padding * getResources().getDisplayMetrics().density);
        invalidate();
        requestLayout();
    }
}
