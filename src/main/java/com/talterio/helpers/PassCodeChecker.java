/*
 * Stores the hidden-apps pass code as a preference string under key_pass_code. It answers whether
 * a code is set, whether an entered code matches, and whether the intro should show. A code counts
 * as set exactly when the stored string is not null.
 */
package com.talterio.helpers;

import android.content.Context;

import com.talterio.R;
import com.talterio.helpers.device.PreferenceUtils;

/**
 * The pass code of the hidden apps and when their intro is shown. Whether the pass code is asked
 * at all is the key_use_passcode switch, which PassCodeActivity reads.
 */
public class PassCodeChecker {
    private static final String PASS_CODE_KEY = "key_pass_code";

    /**
     * The intro is due until the hidden folder has been opened once (validatehideappskey, written
     * by HideAppsFolderView) or a pass code is set.
     */
    public static boolean shouldShowIntro(Context context) {
        boolean folderOpened = PreferenceUtils.getBoolean(context.getString(R.string.validatehideappskey), false);
        return !folderOpened && !isPassCodeSet(context);
    }

    public static boolean isPassCodeSet(Context context) {
        return PreferenceUtils.getString(PASS_CODE_KEY, null) != null;
    }

    public static void savePassCode(Context context, String code) {
        PreferenceUtils.putValue(PASS_CODE_KEY, code);
    }

    public static boolean isPassCodeValid(Context context, String code) {
        // equals is called on the entered code, so a null code throws. Any code fails while
        // nothing is saved, because equals(null) is false.
        return code.equals(PreferenceUtils.getString(PASS_CODE_KEY, null));
    }
}
