/*
 * Asks for a set of runtime permissions on behalf of another activity and answers it with
 * RESULT_OK once all are granted, or with RESULT_CANCELED. Callers launch it through the static
 * startActivityForResult, which stores the permission names in an extra that onCreate requires.
 * Each onResume re-checks the permissions and either finishes straight away or shows the system
 * request. The outcome arrives in onRequestPermissionsResult, where a denial opens a rationale
 * dialog: its OK asks again for only the denied permissions, and its Cancel gives up.
 */
package com.talterio.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.talterio.R;
import com.talterio.helpers.PermissionChecker;
import com.talterio.helpers.common.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {
    private Dialog alertDialog;
    /**
     * True when the next onResume should check and request. A denial clears it, so the resume that
     * follows only sets it again, leaving the rationale dialog in place.
     */
    private boolean permissionsRequested;

    /**
     * The permission array travels in an extra, and the result reaches the caller's
     * onActivityResult with the given requestCode.
     */
    public static void startActivityForResult(Activity activity, int requestCode, String... permissions) {
        activity.startActivityForResult(new Intent(activity, PermissionsActivity.class)
                .putExtra("com.talterio.EXTRA_PERMISSIONS", permissions), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.setString("Activity", "PermissionsActivity");
        // Without the extra there is nothing to request, so a direct launch fails at once with an
        // exception.
        if(getIntent() == null || !getIntent().hasExtra("com.talterio.EXTRA_PERMISSIONS")) {
            throw new RuntimeException("This Activity needs to be launched using the static startActivityForResult() method.");
        }
        setContentView(R.layout.activity_permissions);

        permissionsRequested = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(permissionsRequested) {
            String[] permissions = getIntent().getStringArrayExtra("com.talterio.EXTRA_PERMISSIONS");
            // Permissions that are already granted, for example after the user enabled them
            // elsewhere and came back, end the activity with RESULT_OK and no prompt.
            if(PermissionChecker.arePermissionsGranted(permissions)) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                ActivityCompat.requestPermissions(this, permissions, 0);
            }
        } else {
            permissionsRequested = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 0 is used for every request. An interrupted request comes back with an
        // empty grantResults array: it counts as cancelled.
        if(grantResults.length == 0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else if(requestCode == 0 && allGranted(grantResults)) {
            permissionsRequested = true;
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            permissionsRequested = false;
            showPermissionRationale(permissions, grantResults);
        }
    }

    /**
     * A single denial makes the whole request fail.
     */
    private boolean allGranted(@NonNull int[] grantResults) {
        for(int result : grantResults) {
            if(result == PackageManager.PERMISSION_DENIED) return false;
        }
        return true;
    }

    private void showPermissionRationale(@NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // One denied permission gets its own title and message; two or more share the default
        // texts.
        final String[] deniedPermissions = filterDeniedPermissions(permissions, grantResults);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if(deniedPermissions.length == 1) {
            builder.setTitle(getPermissionTitle(deniedPermissions[0]));
            builder.setMessage(getPermissionMessage(deniedPermissions[0]));
        } else {
            builder.setTitle(R.string.alert_default_title);
            builder.setMessage(R.string.alert_default_permissions);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asks again for only the denied permissions, with the same request code 0, so the
                // answer comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(PermissionsActivity.this,
                        deniedPermissions, 0);
                // Skips dismissing when there is no dialog, it is no longer showing, or the
                // activity is finishing. An IllegalArgumentException from a detached window is
                // reported instead of crashing the activity.
                if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
                    try {
                        alertDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        ErrorReporter.report(e);
                    }
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_CANCELED);
                if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
                    try {
                        alertDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        ErrorReporter.report(e);
                    }
                }
                finish();
            }
        });

        alertDialog = builder.show();
    }

    /**
     * Pairs each result with the permission at the same index: permissions [READ_CONTACTS,
     * READ_SMS] with results [GRANTED, DENIED] give [READ_SMS].
     */
    private String[] filterDeniedPermissions(String permissions[], int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();
        int i = 0;
        for(int grantResult : grantResults) {
            if(grantResult == PackageManager.PERMISSION_DENIED) {
                deniedPermissions.add(permissions[i]);
            }
            i++;
        }
        return deniedPermissions.toArray(new String[deniedPermissions.size()]);
    }

    /**
     * Four permissions have their own title and any other gets the default, the same split as
     * getPermissionMessage.
     */
    private @StringRes int getPermissionTitle(@NonNull String permission) {
        switch(permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION :
                return R.string.alert_location_title;
            case Manifest.permission.READ_CONTACTS :
                return R.string.alert_read_contacts_title;
            case Manifest.permission.READ_SMS :
                return R.string.alert_read_sms_title;
            case Manifest.permission.READ_CALL_LOG :
                return R.string.alert_read_call_log_title;
            default :
                return R.string.alert_default_title;
        }
    }

    private @StringRes int getPermissionMessage(@NonNull String permission) {
        switch(permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION :
                return R.string.alert_location_message_permissions;
            case Manifest.permission.READ_CONTACTS :
                return R.string.alert_read_contacts;
            case Manifest.permission.READ_SMS :
                return R.string.alert_read_sms_permissions;
            case Manifest.permission.READ_CALL_LOG :
                return R.string.alert_read_call_log_permissions;
            default :
                return R.string.alert_default_permissions;
        }
    }
}
