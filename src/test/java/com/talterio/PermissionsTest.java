/*
 * Covers the camera permission flow on a first run. Home starts PermissionsActivity for a result,
 * that activity requests the camera, and the test feeds back the system's answer as a result
 * carrying the names and results extras. A grant ends with RESULT_OK and no second request on the
 * next start. A denial shows the rationale, whose positive button asks again and whose negative
 * button cancels. An empty answer also cancels. setUp gives the device a camera and leaves the
 * permission denied, so the request is always made.
 */
package com.talterio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.talterio.ui.activities.MainActivity;
import com.talterio.ui.activities.PermissionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    /**
     * The only permission the flow asks for; answer checks that the request names exactly this.
     */
    private static final String[] CAMERA = {Manifest.permission.CAMERA};

    /** A device with a camera (the torch), not yet granted to the app. */
    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).denyPermissions(CAMERA);
    }

    @Test
    public void homeAsksForTheCameraOnceAndAGrantReturnsOk() throws Exception {
        PermissionsActivity permissions = askedByHome();
        // The grant is applied to the application before answering, so later permission checks
        // agree with the results extra.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        answer(permissions, PackageManager.PERMISSION_GRANTED);
        assertEquals(Activity.RESULT_OK, shadowOf(permissions).getResultCode());
        assertTrue(permissions.isFinishing());

        // Denies the permission again and drains the started-activity queue, so a request on the
        // next home start would be seen, and none must come.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        // The empty body is intended: each call pops one started intent until none is left.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        TestApps.start(MainActivity.class, null);
        assertNull("asked once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDenialShowsTheRationaleWhoseOkAsksAgainAndCancelGivesUp() throws Exception {
        PermissionsActivity permissions = askedByHome();
        answer(permissions, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(permissions.getString(R.string.alert_default_permissions),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        // OK on the rationale issues a fresh request and keeps the activity open; the next answer
        // consumes that request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApps.idle(100);
        assertTrue(!permissions.isFinishing());

        // The second denial brings the rationale back, and its cancel ends with RESULT_CANCELED.
        answer(permissions, PackageManager.PERMISSION_DENIED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApps.idle(100);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
        assertTrue(permissions.isFinishing());
    }

    @Test
    public void anInterruptedRequestIsNotAGrant() throws Exception {
        PermissionsActivity permissions = askedByHome();
        // The system answers an interrupted request with no results.
        answer(permissions);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(permissions).getResultCode());
        assertTrue(permissions.isFinishing());
    }

    /** Home's first start asks through PermissionsActivity, which requests the camera. */
    private static PermissionsActivity askedByHome() throws Exception {
        MainActivity home = TestApps.firstRun().get();
        // Home starts the screen for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PermissionsActivity.class.getName(), asked.intent.getComponent().getClassName());
        PermissionsActivity permissions = TestApps.start(PermissionsActivity.class, asked.intent).get();
        return permissions;
    }

    /** The system's answer to the camera request pending, as it comes back to the activity. */
    private static void answer(PermissionsActivity permissions, int... results) {
        // Pops the pending request, whose intent receiveResult then matches the answer to.
        ShadowActivity.IntentForResult request = shadowOf(permissions).getNextStartedActivityForResult();
        assertArrayEquals(CAMERA, request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        // With no results given the data intent is null rather than carrying empty arrays.
        Intent answer = results.length == 0 ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", CAMERA)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The result code is always RESULT_OK; grant or denial travels only in the results extra.
        shadowOf(permissions).receiveResult(request.intent, Activity.RESULT_OK, answer);
        TestApps.idle(100);
    }
}
