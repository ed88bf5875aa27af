/*
 * Robolectric tests that start FilePickerActivity from an intent built by encodeParameters and
 * check that it follows what the caller asked for: the action bar titles, the device order and
 * active device, the OK and home menu actions, the per-device folder-creation config, and the
 * device list after a rebuild. Each test grants storage through Screens and takes the primary
 * device from Screens.internal, pairing it with a DummyStorageDevice where a second device is
 * needed.
 */
package com.belmedex.libfilepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import com.belmedex.libfilepicker.backend.DummyBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** J9: the file picker screen as a caller starts it. */
@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {
    @Test
    public void pickerShowsTheCallersScreenAndNeedsASelection() throws Exception {
        Screens.grantStorage();
        // A file on primary storage gives the list a row to wait for, which shows the listing has
        // loaded.
        new File(Environment.getExternalStorageDirectory(), "a.txt").createNewFile();
        Activity caller = Robolectric.setupActivity(Activity.class);
        Backend.StorageDevice internal = Screens.internal(caller);
        Backend.StorageDevice other = new DummyBackend.DummyStorageDevice();
        FilePickerFragment.FilepickerConfig config = new FilePickerFragment.FilepickerConfig();
        config.mSelectionLogic = FilePickerFragment.FilepickerConfig.SelectionLogic.SINGLE_FILE;

        // The devices are passed as other, internal; the assertions below expect the picker to
        // list internal first and to keep internal as the active device.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
                FilePickerActivity.encodeParameters(caller, "Title", "Subtitle",
                        config, Arrays.asList(other, internal), internal)).setup().get();
        assertEquals("Title", picker.getActionBar().getTitle());
        assertEquals("Subtitle", picker.getActionBar().getSubtitle());
        assertEquals(Arrays.asList(internal, other), Screens.devices(picker).getStorageDevices());
        Screens.item(picker, "a.txt");
        assertEquals(internal, Screens.devices(picker).getActiveDevice());

        // With single-file selection and nothing checked, OK only shows a toast and leaves the
        // activity open.
        shadowOf(picker).clickMenuItem(R.id.action_ok);
        assertEquals("Select something first", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());

        // Home finishes the picker with RESULT_CANCELED, so the caller gets no selection.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    /** Folder creation follows each device: a device that can't create folders doesn't turn it off for the others. */
    @Test
    public void folderCreationIsDecidedPerDevice() throws Exception {
        Screens.grantStorage();
        Backend.StorageDevice internal = Screens.internal(Robolectric.setupActivity(Activity.class));
        Backend.StorageDevice other = new DummyBackend.DummyStorageDevice();
        FilePickerFragment.FilepickerConfig config = new FilePickerFragment.FilepickerConfig();
        config.mAllowDirCreate = true;
        // get() without setup() leaves the activity uncreated; getFragmentConfig is queried on it
        // directly.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class,
                FilePickerActivity.encodeParameters(org.robolectric.RuntimeEnvironment.getApplication(), "t", "s", config, Arrays.asList(internal, other), internal)).get();
        assertTrue(picker.getFragmentConfig(internal).mAllowDirCreate);
        assertFalse(picker.getFragmentConfig(other).mAllowDirCreate);
        // Asking about internal again after the other device shows that the earlier query did not
        // switch the shared flag off.
        assertTrue(picker.getFragmentConfig(internal).mAllowDirCreate);
    }

    /** A screen rebuilt while only the placeholder shows selects a device found later, and shows the placeholder again when it goes. */
    @Test
    public void placeholderIsKeptWhenTheScreenIsRebuilt() throws Exception {
        Activity caller = Robolectric.setupActivity(Activity.class);
        Backend.StorageDevice internal = Screens.internal(caller);
        org.robolectric.android.controller.ActivityController<FilePickerActivity> controller = Robolectric.buildActivity(FilePickerActivity.class,
                FilePickerActivity.encodeParameters(caller, "t", "s", new FilePickerFragment.FilepickerConfig(), Arrays.asList(internal), internal)).setup();
        // Recreating before any storage grant leaves the rebuilt screen showing only the
        // placeholder.
        controller.recreate(); // no read permission yet: the placeholder shows
        Screens.grantStorage();
        MultiDeviceFragment devices = Screens.devices(controller.get());
        // The discovery result is fed to the fragment by hand rather than waiting for a backend to
        // report it.
        devices.onDiscoveredStorageDevices(Arrays.asList(internal));
        assertEquals(internal, devices.getActiveDevice());
        // Removing the only device must bring back an attached placeholder as the active fragment.
        devices.onRemovedStorageDevices(Arrays.asList(internal));
        assertTrue(devices.getActiveFragment().isAdded());
    }
}
