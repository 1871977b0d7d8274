/*
 * Static device and app helpers for the launcher. They check default-launcher status, network,
 * running services, telephony and cameras, and handle wallpaper, toasts, localized folder names,
 * session counting and memory. Several methods without a Context parameter read the shared
 * application context from AppContextHolder, so that holder must be set up before they are called.
 * Most methods stand alone; applyWallpaper delegates to setWallpaper, and hasCamera combines the
 * two camera checks.
 */
package com.talterio.helpers.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.StringRes;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.talterio.MyApplication;
import com.talterio.R;
import com.talterio.helpers.ThemeUtils;
import com.talterio.helpers.common.AppContextHolder;
import com.talterio.helpers.common.ErrorReporter;
import com.talterio.helpers.common.log.Logger;
import com.talterio.ui.activities.Fake2Activity;

import java.io.IOException;
import java.util.Locale;
import java.util.Set;

public class DeviceHelper {

    /**
     * Resolves the HOME intent to the activity the system would launch and compares that
     * activity's package with this app's.
     */
    public static boolean isDefaultLauncher(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return context.getPackageManager().resolveActivity(intent, 0).activityInfo.packageName
                .equals(context.getPackageName());
    }

    /**
     * Fake2Activity is enabled only around the startActivity call for the HOME selector and
     * disabled again straight after. DONT_KILL_APP keeps either state change from stopping the
     * app.
     */
    public static void showLauncherChooser(Activity activity) {
        Logger.debug("=== showChooser ===");
        PackageManager packageManager = activity.getPackageManager();
        ComponentName cn = new ComponentName(activity.getPackageName(),
                Fake2Activity.class.getName());
        packageManager.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        selector.addCategory(Intent.CATEGORY_DEFAULT);
        activity.startActivity(selector);
        packageManager.setComponentEnabledSetting(cn,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    /**
     * Any exception while querying connectivity, such as a null manager, is treated as no network.
     */
    public static boolean isNetworkAvailable(final Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo != null &&
                    activeNetworkInfo.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Only the first category the set's iterator yields is compared, so an intent with several
     * categories is recognized only when HOME comes first. A null intent, or one with no
     * categories, gives false.
     */
    public static boolean isHomeIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            Set<String> categories = intent.getCategories();
            result = categories != null && categories.size() > 0
                    && categories.iterator().next().equals(Intent.CATEGORY_HOME);
        }
        return result;
    }

    /**
     * Scans up to Integer.MAX_VALUE running services and matches them by fully qualified class
     * name.
     */
    public static boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) AppContextHolder.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                if (serviceClass.getName().equals(service.service.getClassName()))
                    return true;
        }

        return false;
    }

    /**
     * The application is cast, so it must be a MyApplication. The stored reference is cleared
     * before the window removal, so it ends up null even if removeView throws.
     */
    public static void removeOverlayView(Application context) {
        View v = ((MyApplication) context).getOverlayView();
        if (v != null) {
            ((MyApplication)context).setOverlayView(null);
            try {
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void applyWallpaper(final Context context) {
        setWallpaper(context, context.getResources());
    }

    /**
     * Runs on a new background thread, so this returns before the wallpaper is set. The drawable
     * named main_bg2 is looked up in ThemeUtils.resourcePackage. A missing name gives id 0, so
     * getDrawable throws NotFoundException, which is reported and leaves the wallpaper unchanged.
     * Running out of memory while loading the drawable has the same result.
     */
    public static void setWallpaper(final Context context, final Resources resources) {
        Logger.debug("setWallpaper");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (resources == null) {
                    Logger.warn("pResources == null");
                    return;
                }
                WallpaperManager manager = WallpaperManager.getInstance(context);
                int imageId = resources.getIdentifier("main_bg2","drawable",ThemeUtils.resourcePackage);
                BitmapDrawable wallpaperBitmapDrawable = null;
                try {
                    wallpaperBitmapDrawable = (BitmapDrawable) resources.getDrawable(imageId);
                } catch (Resources.NotFoundException ex) {
                    ErrorReporter.report(ex);
                } catch (OutOfMemoryError e) {
                    ErrorReporter.reportError(e);
                }
                if (wallpaperBitmapDrawable != null) {
                    try {
                        manager.setBitmap(wallpaperBitmapDrawable.getBitmap());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Checks if the device has any kind of telephony support.
     */
    public static boolean hasTelephony(Context context) {
        // Any phone type other than PHONE_TYPE_NONE counts as telephony support.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks if the device has a camera.
     *
     * @return {@code true} if the device has any kind of camera.
     */
    public static boolean hasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        return hasRearCamera(packageManager) || hasFrontCamera(packageManager);
    }

    /**
     * Checks if the device has a rear-facing camera.
     *
     * @return {@code true} if the device has a rear-facing camera.
     */
    private static boolean hasRearCamera(PackageManager pm) {
        // Both camera checks test the total camera count, so any camera satisfies the count
        // condition; only the system feature flag separates rear from front.
        boolean hasFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        //noinspection deprecation
        int numberOfCameras = Camera.getNumberOfCameras();
        return hasFeature && numberOfCameras > 0;
    }

    /**
     * Checks if the device has a front-facing camera.
     *
     * @return {@code true} if the device has a front-facing camera.
     */
    public static boolean hasFrontCamera(PackageManager pm) {
        boolean hasFeature = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        //noinspection deprecation
        int numberOfCameras = Camera.getNumberOfCameras();
        return hasFeature && numberOfCameras > 0;
    }

    /**
     * Converts [pDp] in dp to px.
     */
    public static int dpToPx(int pDp) {
        // The cast truncates toward zero: density 1.5 and 15 dp give 22.5, which is returned as
        // 22.
        return (int) (AppContextHolder.getInstance().getContext().getResources().getDisplayMetrics().density * pDp);
    }

    /**
     * Both branches of the 27-character check show a LENGTH_SHORT toast, so messages of every
     * length display the same way.
     */
    public static void showToast(Context appContext, String msg) {
        if (msg.length() < 27) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resolves the string resource first, then shows it in the same way as showToast.
     */
    public static void showToastResource(Context appContext, @StringRes int id) {
        String msg = appContext.getString(id);
        if (msg.length() < 27) {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps exact, case-sensitive English category names to their localized strings, and any other
     * name yields Error. A null name also yields Error: switching on a null String throws
     * NullPointerException, which is caught and reported, as is a missing context.
     */
    public static String getFolderName(String folderName) {
        String folderNewName;
        try {
            Context context = AppContextHolder.getInstance().getContext();
            switch (folderName) {
                default: {
                    folderNewName = "Error";
                    break;
                }
                case "Others": {
                    folderNewName = context.getResources().getString(R.string.folder_others);
                    break;
                }
                case "Games": {
                    folderNewName = context.getResources().getString(R.string.folder_games);
                    break;
                }
                case "Personalization": {
                    folderNewName = context.getResources().getString(R.string.folder_personalization);
                    break;
                }
                case "Tools": {
                    folderNewName = context.getResources().getString(R.string.folder_tools);
                    break;
                }
                case "Shopping": {
                    folderNewName = context.getResources().getString(R.string.folder_shopping);
                    break;
                }
                case "Travel": {
                    folderNewName = context.getResources().getString(R.string.folder_travel);
                    break;
                }
                case "Business": {
                    folderNewName = context.getResources().getString(R.string.folder_business);
                    break;
                }
                case "Photography": {
                    folderNewName = context.getResources().getString(R.string.folder_photography);
                    break;
                }
                case "Lifestyle": {
                    folderNewName = context.getResources().getString(R.string.folder_lifestyle);
                    break;
                }
                case "Entertainment": {
                    folderNewName = context.getResources().getString(R.string.folder_entertainment);
                    break;
                }
                case "Social": {
                    folderNewName = context.getResources().getString(R.string.folder_social);
                    break;
                }
                case "News & Books": {
                    folderNewName = context.getResources().getString(R.string.folder_news_and_boks);
                    break;
                }
                case "Google": {
                    folderNewName = context.getResources().getString(R.string.folder_google);
                    break;
                }
                case "Media": {
                    folderNewName = context.getResources().getString(R.string.folder_media);
                    break;
                }
            }
        } catch (NullPointerException ex) {
            ErrorReporter.report(ex);
            folderNewName = "Error";
        }
        return folderNewName;
    }

    /**
     * Temporarily switches the app resources to English and gets the string for pResId.
     */
    public static String getEnglishString(int pResId) {
        Context context = AppContextHolder.getInstance().getContext();
        Resources res = context.getResources();
        String englishString = "";
        Configuration conf;
        // If the configuration cannot be read, the error is reported and an empty string is
        // returned.
        try {
            conf = res.getConfiguration();
        } catch (Exception ex) {
            ErrorReporter.report(ex);
            return englishString;
        }
        // The shared Configuration is switched to English, used for one lookup and then restored
        // to the saved locale. Each updateConfiguration call applies to these Resources at once.
        Locale savedLocale = conf.locale;
        conf.locale = Locale.ENGLISH;
        res.updateConfiguration(conf, null);

        englishString = res.getString(pResId);

        conf.locale = savedLocale;
        res.updateConfiguration(conf, null);
        return englishString;
    }

    /**
     * Counts sessions up to a ceiling of 31. A stored value of 30 or less is incremented and
     * saved, so 30 becomes 31, while 31 or more is left unchanged.
     */
    public static void incrementSessionCount() {
        Context appContext = AppContextHolder.getInstance().getContext();

        int numberOfSessions = PreferenceUtils.getInt(appContext.getString(R.string.number_of_sessions), 0);
        if (numberOfSessions <= 30) {
            numberOfSessions++;
            if (numberOfSessions == 30) {
            }
            PreferenceUtils.putValue(appContext.getString(R.string.number_of_sessions), numberOfSessions);
        }
    }

    /**
     * available is the heap the VM can still use: the unclaimed part of max plus the free part of
     * what is already claimed, all in whole MB. The check passes when available*100/percent >=
     * max, which is roughly when at least percent% of max is available. For example, max 256,
     * total 100 and free 20 give available 176, and percent 50 gives 352 >= 256, which is true.
     * percent must not be 0, since it is a divisor.
     */
    public static boolean hasEnoughMemory(int percent) {
        long max = Runtime.getRuntime().maxMemory() / 1024 / 1024;
        long total = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        long free = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        long available = max - total + free;
        Logger.debug("MEMORY USED: " + (total - free) + " / " + max + " MB");
        Logger.debug("FREE MEMORY: " + available);
        // check if enough memory
        long freeMemoryPercent = (available * 100) / percent;
        return freeMemoryPercent >= max;
    }
}
