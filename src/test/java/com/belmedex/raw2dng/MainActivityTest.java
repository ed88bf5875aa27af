/*
 * Starts the app as a launcher would and checks the first screen. It covers the action bar texts,
 * the settings drawer opening from the home button, the read permission request, and the internal
 * storage listing once access is granted. It ends by checking that destroying the screen leaves no
 * listener on the known devices. The activity class comes from the launch intent of the package
 * manager, not from a class named in the test.
 */
package com.belmedex.raw2dng;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.MultiDeviceFragment;
import com.belmedex.libfilepicker.backend.DummyBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** J1: the host starts the manifest's launcher; the internal storage is listed once read access is granted. */
    @Test
    public void startShowsInternalStorageAfterPermission() throws Exception {
        // Two entries make the expected listing known: the folder DCIM and the empty file a.dng.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "DCIM").mkdirs();
        new File(root, "a.dng").createNewFile();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class named by the launch intent is loaded by reflection and must be an Activity
        // subclass.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        Activity a = controller.get();

        assertEquals("raw2dng", a.getActionBar().getTitle());
        assertEquals("Select raw files to convert", a.getActionBar().getSubtitle());
        DrawerLayout drawer = a.findViewById(R.id.layout_mainscreen);
        View settings = a.getFragmentManager().findFragmentById(R.id.settings_drawer).getView();
        assertNotNull(settings.findViewById(R.id.settingsdrawer_row_switch_deleteraw));
        // The home button starts the drawer opening, which only completes as frames advance.
        shadowOf(a).clickMenuItem(android.R.id.home);
        // Drawing frames is the host's part; each frame moves the drawer on.
        for (int i = 0; i < 30; i++) {
            // 30 rounds of 50 ms give the drawer animation 1.5 s of looper time to settle.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        assertTrue(drawer.isDrawerOpen(settings));

        // The screen asks for read access on its own at start; the test grants it at the host and
        // then hands the grant to the activity's callback.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals("android.permission.READ_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        MultiDeviceFragment devices = (MultiDeviceFragment) a.getFragmentManager().findFragmentById(R.id.multidevice_fragment);
        shadowOf(a.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        RecyclerView list = null;
        // Polls up to 100 times, 100 ms apart, until the active picker shows both entries; the
        // list view is looked up each round because it may not exist yet.
        for (int i = 0; i < 100 && (list == null || list.getChildCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            list = devices.getActiveFragment().getView().findViewById(R.id.listview_filepicker_fragment);
        }
        assertEquals("internal", devices.getActiveDevice().getName());
        assertEquals(2, list.getChildCount());
        // The folder's row text is its name alone, while the file's row adds further lines after
        // its name.
        assertEquals("DCIM", ((TextView) list.getChildAt(0).findViewById(R.id.fileobject_textinfo)).getText().toString());
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.fileobject_textinfo)).getText().toString().startsWith("a.dng\n"));

        // A closed screen leaves no listener on the devices the backends keep.
        Backend.StorageDevice internal = devices.getActiveDevice();
        // After destroy, every device the internal backend discovered must have no listener left,
        // and so must the device of a new dummy location.
        controller.destroy();
        for (Backend.StorageDevice device : Backend.getInstance(internal.getBackendType()).getDiscoveredDevices()) {
            assertNull(device.mDeviceListener);
        }
        assertNull(new DummyBackend.DummyStorageLocation().getStorageDevice().mDeviceListener);
    }
}
