/*
 * Image helpers for the launcher: blurBackground renders a blurred, screen-sized copy of the
 * system wallpaper with RenderScript and installs it as a view's background, while getVibrantColor
 * picks a Palette colour with a fallback. Before blurring, isMemoryLow asks
 * DeviceHelper.hasEnoughMemory(15) and abandons the blur when it fails, reporting the event to
 * ErrorReporter.
 */
package com.talterio.helpers.device;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v7.graphics.Palette;
import android.view.View;

import com.talterio.exceptions.BeLauncherLowMemory;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.common.log.Logger;

public class BitmapUtils {


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void blurBackground(Context context, View view) {
        // ScriptIntrinsicBlur needs API 17, so on older devices the view keeps its current
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isMemoryLow("BitmapUtil.setActivityBackGroundBlur")) {
                return;
            }
            Bitmap bitmap = ((BitmapDrawable) WallpaperManager.getInstance(context).getDrawable()).getBitmap();
            if (bitmap != null) {
                    Logger.debug("output is not null");

                // Sized from ScreenParams, which returns 480 x 800 px if it has not measured the
                // screen yet.
                Bitmap output = Bitmap.createBitmap(ScreenParams.getScreenWidthPx(), ScreenParams.getScreenHeightPx(), Bitmap.Config.ARGB_8888);
                RenderScript rs = RenderScript.create(context);
                Allocation input = Allocation.createFromBitmap(rs, bitmap);
                Allocation outputAllocation = Allocation.createFromBitmap(rs, output);
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                script.setInput(input);
                // 15 lies within the intrinsic's accepted radius range of (0, 25].
                script.setRadius(15.0f);
                script.forEach(outputAllocation);
                outputAllocation.copyTo(output);
                // Native RenderScript resources are released only after the result has been copied
                // back into output.
                input.destroy();
                outputAllocation.destroy();
                rs.destroy();

                view.setBackground(new BitmapDrawable(context.getResources(), output));
                Logger.debug("Bitmap is blurred");
            }
        }
    }

    /**
     * Returns true if memory is low; the low-memory event is reported.
     */
    private static boolean isMemoryLow(String logMessage) {
        // A GC is requested, and the exception is thrown and caught locally so ErrorReporter
        // receives it with a stack trace.
        if (!DeviceHelper.hasEnoughMemory(15)) {
            Logger.debug("MEMORY LOW");
            System.gc();
            try {
                throw new BeLauncherLowMemory(logMessage);
            } catch (BeLauncherLowMemory e) {
                ErrorReporter.report(e);
            }
            return true;
        } else {
            return false;
        }
    }


    public static int getVibrantColor(Bitmap bitmap, int defaultColor) {
        if (bitmap != null) {
            // generate() runs synchronously on the calling thread; defaultColor is returned when
            // the palette has no vibrant swatch.
            return Palette.from(bitmap).generate().getVibrantColor(defaultColor);
        }
        return defaultColor;
    }


}
