package com.talterio.ui.transform.picasso;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.graphics.Palette;

import com.squareup.picasso.Transformation;

/**
 * Icon on a rounded tile: the tile takes the icon's dominant colour, and the icon, with the same
 * rounded corners, sits inside it inset by padding pixels on every side.
 */
public class RoundedPaletteTransformation implements Transformation {
    private final int radius;
    private final int padding;

    public RoundedPaletteTransformation(int radius, int padding) {
        this.radius = radius;
        this.padding = padding;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tilePaint.setColor(Palette.from(source).generate().getDominantColor(Color.TRANSPARENT));
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, tilePaint);

        // The icon is scaled into the area left inside the padding, e.g. a 96 px icon with a
        // padding of 8 is drawn 80 px wide.
        RectF iconRect = new RectF(padding, padding, width - padding, height - padding);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, width, height), iconRect, Matrix.ScaleToFit.FILL);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        iconPaint.setShader(shader);
        canvas.drawRoundRect(iconRect, radius, radius, iconPaint);

        // Picasso requires the source to be recycled when a new bitmap is returned.
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        return "rounded_palette(radius=" + radius + ", padding=" + padding + ")";
    }
}
