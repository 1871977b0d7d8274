/*
 * Answers look-and-feel questions for the launcher: the label colour, the android.resource URI for
 * a drawable id, and colours or drawables looked up by name. Names are resolved with
 * Resources.getIdentifier in resourcePackage, which init resets to this app's package. A missing
 * name falls back to the caller's default colour or to null. The icon URIs all point into this
 * app's own package.
 */
package com.talterio.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.talterio.MyApplication;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.model.AppItem;

/**
 * The launcher's look: label colour, icons, colours and drawables looked up by name. The theme is
 * this app's own resources; no other theme package exists.
 */
public class ThemeUtils {
    /**
     * Label colour of cells, folders and app lists.
     */
    public static int textColor = Color.WHITE;
    /**
     * Package whose resources are looked up by name (main_bg2, round_frame, theme colours).
     */
    public static String resourcePackage = MyApplication.getAppPackageName();

    /**
     * Sets the global styles from the theme.
     */
    public static void init() {
        // Read again here because the field's initialiser runs at class load, which may come
        // before MyApplication.onCreate has stored the package name.
        resourcePackage = MyApplication.getAppPackageName();
        textColor = Color.WHITE;
    }

    /**
     * The bundled icons (PageDataManager.iconResForPackage) are part of the theme, so they are
     * always used.
     */
    public static boolean isIconPackEnabled() {
        return true;
    }

    /**
     * An android.resource URI of the drawable, as Picasso loads it.
     */
    public static String getIconUri(int resId, Context context) {
        return ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resId;
    }

    /**
     * The themed icon for the item's bundled drawable; the theme holds every bundled drawable, so
     * it is the same as getIconUri(resId, context).
     */
    public static String getIconUri(int resId, Context context, AppItem item) {
        return getIconUri(resId, context);
    }

    public static String getThemeDrawableUri(int resId, Context context) {
        return getIconUri(resId, context);
    }

    /**
     * The colour resource with this name in the theme, or defaultColor when there is none.
     */
    public static int getThemeColor(String name, int defaultColor, Context context) {
        // getIdentifier returns 0 for an unknown name, which is why 0 means there is no such
        // colour.
        int id = context.getResources().getIdentifier(name, "color", resourcePackage);
        if (id == 0) {
            return defaultColor;
        }
        return ContextCompat.getColor(context, id);
    }

    /**
     * The drawable resource with this name in the theme, or null when there is none.
     */
    public static Drawable loadDrawable(String name) {
        Context context = AppContextHolder.getInstance().getContext();
        // Uses the context from AppContextHolder, so callers need not pass one.
        int id = context.getResources().getIdentifier(name, "drawable", resourcePackage);
        if (id == 0) {
            return null;
        }
        return ContextCompat.getDrawable(context, id);
    }

    /**
     * Packages that never trigger the smart sorting prompt: the special categories of
     * PageDataManager.isSpecialCategory.
     */
    public static String[] getSpecialCategories() {
        return new String[]{"Hot Sonar", "Online Games"};
    }
}
