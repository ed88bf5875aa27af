/*
 * Checks how the file backend asks for storage permission and hands back the result. Robolectric
 * runs the app. A file is created on external storage and MainActivity is started. The
 * read-permission request is taken from the shadow activity, and a granted or refused result is
 * replayed through onRequestPermissionsResult. The last test checks request codes for each device
 * and access, and that every listener queued under one code gets the first result for that code
 * and is then dropped.
 */
package com.belmedex.libfilepicker.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.Backend.StorageDevice.ACCESS;
import com.belmedex.libfilepicker.Screens;
import com.belmedex.raw2dng.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J14: the storage permission is asked for, and its result reaches the waiting listeners. */
@RunWith(RobolectricTestRunner.class)
public class FileBackendTest {
    private static final int[] GRANTED = {PackageManager.PERMISSION_GRANTED};
    private MainActivity mActivity;

    /**
     * Creates a.txt before the activity starts, so a granted list has a known item to find. It
     * then checks that the first permission MainActivity asked for is READ_EXTERNAL_STORAGE, and
     * returns that request so the tests can answer it.
     */
    private ShadowActivity.PermissionsRequest startAsked() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "a.txt").createNewFile();
        mActivity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        return request;
    }

    @Test
    public void grantedPermissionLetsTheWaitingListLoad() throws Exception {
        ShadowActivity.PermissionsRequest request = startAsked();
        // The grant is set before the result is delivered, so it is already in place when the
        // waiting listeners react.
        Screens.grantStorage();
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        Screens.item(mActivity, "a.txt");
    }

    @Test
    public void refusedPermissionLeavesTheListEmpty() throws Exception {
        ShadowActivity.PermissionsRequest request = startAsked();
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Runs the queued main-looper work so the refusal has been handled before the device and
        // the list are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // With read access refused, the active device falls back to the DUMMY backend, and the
        // list shows no items.
        assertEquals(Backend.Type.DUMMY, Screens.devices(mActivity).getActiveDevice().getBackendType());
        assertEquals(0, Screens.list(mActivity).getAdapter().getItemCount());
    }

    @Test
    public void requestCodesAndListenerQueues() {
        FileBackend.FileStorageDevice a = new FileBackend.FileStorageDevice(new File("/a"), "a", true);
        FileBackend.FileStorageDevice b = new FileBackend.FileStorageDevice(new File("/b"), "b", true);
        // Request codes for READ and WRITE on a and for WRITE on b. Each must be non-negative, and
        // codes must differ between accesses on one device and between devices for one access.
        int[] codes = {a.getRequestCode(ACCESS.READ), a.getRequestCode(ACCESS.WRITE), b.getRequestCode(ACCESS.WRITE)};
        for (int code : codes) assertTrue(code >= 0);
        assertNotEquals(codes[0], codes[1]);
        assertNotEquals(codes[1], codes[2]);

        Activity activity = Robolectric.setupActivity(Activity.class);
        FileBackend.FileStorageDevice internal = (FileBackend.FileStorageDevice) Screens.internal(activity);
        List<String> answers = new ArrayList<>();
        Backend.StorageDevice.StorageDevicePermissionListener listener =
                (device, access, permitted) -> answers.add(access + " " + permitted);
        // Two WRITE requests with the same listener are queued under one code, and the last
        // permission request carries that code.
        internal.getPermission(activity, ACCESS.WRITE, listener);
        internal.getPermission(activity, ACCESS.WRITE, listener);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(internal.getRequestCode(ACCESS.WRITE), request.requestCode);

        // A result under the READ code must not reach listeners that wait on WRITE.
        Backend.onRequestPermissionsResult(activity, internal.getRequestCode(ACCESS.READ), request.requestedPermissions, GRANTED);
        assertTrue(answers.isEmpty());
        // An empty grant array counts as refused: each of the two queued calls gets "WRITE false"
        // once.
        Backend.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(Arrays.asList("WRITE false", "WRITE false"), answers);
        // The queue was emptied by the answer above, so a second result for the same code adds
        // nothing.
        Backend.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, GRANTED);
        assertEquals(2, answers.size());
    }
}
