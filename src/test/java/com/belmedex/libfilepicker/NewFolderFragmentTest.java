/*
 * Robolectric tests of the new-folder dialog opened from the file list toolbar. setUp grants only
 * read access, opens a picker on primary storage with folder creation allowed and waits until
 * a.txt is listed. Each test then opens the dialog through Screens.newFolder, and tests that need
 * write access grant it themselves; they check the folder on disk, the location opened or the
 * state of the OK button.
 */
package com.belmedex.libfilepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** J4: the toolbar's new-folder dialog in a picker that allows folder creation. */
@RunWith(RobolectricTestRunner.class)
public class NewFolderFragmentTest {
    private final File mRoot = Environment.getExternalStorageDirectory();
    /**
     * Kept so a test can rebuild the screen; mPicker still refers to the first activity instance.
     */
    private org.robolectric.android.controller.ActivityController<FilePickerActivity> mController;
    private FilePickerActivity mPicker;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Gives the list an entry, so Screens.item can tell that the listing has loaded.
        new File(mRoot, "a.txt").createNewFile();
        Activity caller = Robolectric.setupActivity(Activity.class);
        Backend.StorageDevice internal = Screens.internal(caller);
        FilePickerFragment.FilepickerConfig config = new FilePickerFragment.FilepickerConfig();
        config.mAllowDirCreate = true;
        mController = Robolectric.buildActivity(FilePickerActivity.class,
                FilePickerActivity.encodeParameters(caller, "", "", config, Arrays.asList(internal), internal)).setup();
        mPicker = mController.get();
        Screens.item(mPicker, "a.txt");
    }

    @Test
    public void validNameCreatesAndOpensTheFolder() throws Exception {
        // Write access is granted up front, so OK creates the folder without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.newFolder(mPicker, "photos").performClick();
        // The active fragment's location changing to /photos shows the new folder was opened, not
        // just created.
        Screens.idleUntil(() -> "/photos".equals(Screens.devices(mPicker).getActiveFragment().getCurrentLocation().getLocationName()));
        assertTrue(new File(mRoot, "photos").isDirectory());
    }

    @Test
    public void dialogRebuiltWithTheScreenStillCreatesTheFolder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.newFolder(mPicker, "photos");
        // Recreating rebuilds the dialog fragment, which is then found again by its tag.
        mController.recreate();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ((android.app.DialogFragment) mController.get()
                .getFragmentManager().findFragmentByTag("dialogfragment_new_folder")).getDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText("photos");
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The folder is waited for on disk because creating it can finish after the click returns.
        Screens.idleUntil(() -> new File(mRoot, "photos").isDirectory());
    }

    @Test
    public void okStaysDisabledForInvalidNames() {
        // An empty name leaves OK disabled from the start.
        Button ok = Screens.newFolder(mPicker, "");
        assertFalse(ok.isEnabled());
        EditText name = ok.getRootView().findViewById(R.id.edit_text);
        // The empty string comes last, so going back to empty after the other invalid names must
        // also disable OK.
        for (String invalid : new String[]{"a/b", ".", "..", ""}) {
            name.setText(invalid);
            assertFalse(invalid, ok.isEnabled());
        }
        // Only an exact . or .. is refused; a name that merely begins with dots enables OK.
        name.setText("..a");
        assertTrue(ok.isEnabled());
    }

    @Test
    public void refusedWritePermissionGivesAToast() {
        // Without write access, OK asks for it instead of creating the folder.
        Screens.newFolder(mPicker, "photos").performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(mPicker).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Refusing the request must end in a toast and no folder on disk.
        mPicker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("No permission to create a folder here", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(mRoot, "photos").exists());
    }
}
