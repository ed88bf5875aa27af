/*
 * Builds a mounted, non-primary storage volume in a temp folder. It checks that the picker shows
 * the volume as its own STORAGEVOLUME device, asks for directory access when a folder is to be
 * created there, and then writes through the granted document tree. The ContextImpl shadow adds an
 * app folder on the volume to the external files dirs. VolumeDocuments serves the volume's files
 * as documents, with their paths as ids. DocumentsHost sits at the external-storage authority and
 * forwards queries, calls and file opens to VolumeDocuments. The volume, both providers and the
 * storage grant are all set up before MainActivity starts, so the backend finds them when it
 * loads.
 */
package com.belmedex.libfilepicker.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.FilePickerActivity;
import com.belmedex.libfilepicker.FilePickerFragment;
import com.belmedex.libfilepicker.Screens;
import com.belmedex.raw2dng.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/** J13: a secondary storage volume is its own device and is written through its access grant. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageVolumeBackendTest.VolumeFilesDirs.class)
public class StorageVolumeBackendTest {
    /**
     * Authority used for the provider info, for the registered host and for the tree URI that is
     * granted.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Static so that the shadow, which Robolectric creates, can read the volume root that the test
     * sets first.
     */
    static File sVolume;

    /** The host's part: Android lists an app folder on each mounted volume; Robolectric only the primary one. */
    @Implements(className = "android.app.ContextImpl")
    public static class VolumeFilesDirs extends ShadowContextImpl {
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the primary folder Robolectric already gives. The second is the
            // app folder on the volume, which the test creates before MainActivity starts.
            return new File[]{getExternalFilesDir(type), new File(sVolume, "Android/data/com.belmedex.raw2dng/files")};
        }
    }

    /**
     * Stand-in for Android's external-storage documents provider, which Robolectric does not have:
     * serves the volume's files with their paths as document ids.
     */
    public static class VolumeDocuments extends DocumentsProvider {
        public boolean onCreate() { return true; }
        public Cursor queryRoots(String[] projection) { return new MatrixCursor(projection); }
        /**
         * Document ids are absolute paths, so an id turns straight back into a File.
         */
        public Cursor queryDocument(String id, String[] projection) { return rows(projection, new File(id)); }
        public Cursor queryChildDocuments(String id, String[] projection, String sort) {
            return rows(projection, new File(id).listFiles());
        }
        /**
         * A child is any id under the parent path plus a slash. With parent "/v", "/v/x" counts,
         * but "/vx" and "/v" itself do not.
         */
        public boolean isChildDocument(String parent, String id) { return id.startsWith(parent + "/"); }
        public void deleteDocument(String id) { new File(id).delete(); }
        public String createDocument(String parent, String mime, String name) throws FileNotFoundException {
            File file = new File(parent, name);
            try {
                // mkdir is used for the directory MIME type and createNewFile for any other type.
                // Both return false if the name already exists. That case and an IOException both
                // end in FileNotFoundException. On success, the new path is the new document id.
                if (Document.MIME_TYPE_DIR.equals(mime) ? file.mkdir() : file.createNewFile()) return file.getPath();
            } catch (IOException e) { }
            throw new FileNotFoundException(name);
        }
        public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
            // A mode string such as "r" or "rw" is turned into ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(new File(id), ParcelFileDescriptor.parseMode(mode));
        }
        private static Cursor rows(String[] projection, File... files) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                // Each file gives a row with its path as id, its name, and either the directory
                // MIME type or a generic binary type. Columns not in the projection are left out
                // by MatrixCursor.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            }
            return cursor;
        }
    }

    /**
     * Robolectric's resolver asks a provider with the pre-O query form, which DocumentsProvider
     * refuses; this takes the documents provider's place there and hands on the forms Android uses.
     */
    public static class DocumentsHost extends ContentProvider {
        /**
         * Set by the test to the VolumeDocuments instance before this host is created.
         */
        static DocumentsProvider sDocuments;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Passes the query on in the Bundle form that DocumentsProvider accepts. The
            // selection, the args and the sort order are dropped.
            return sDocuments.query(uri, projection, new Bundle(), null);
        }
        /**
         * Document operations such as create and delete arrive through call and are handed to
         * VolumeDocuments as they are.
         */
        public Bundle call(String method, String arg, Bundle extras) { return sDocuments.call(method, arg, extras); }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return sDocuments.openFile(uri, mode);
        }
        /**
         * The other ContentProvider methods only return null or 0.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void volumeIsADeviceWrittenThroughItsAccessGrant() throws Exception {
        // The folder name matches the fsUuid set below, and it is the name the device is expected
        // to show.
        sVolume = RuntimeEnvironment.getTempDirectory().create("storage").resolve("ABCD-1234").toFile();
        new File(sVolume, "Android/data/com.belmedex.raw2dng/files").mkdirs();
        new File(sVolume, "a.txt").createNewFile();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("vol", sVolume, "SD card", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                        .setFsUuid("ABCD-1234").setIsPrimary(false).build());
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // DocumentsProvider refuses provider info unless it is exported, grants URI permissions
        // and uses MANAGE_DOCUMENTS for both read and write.
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        // VolumeDocuments is created with this info but is not registered at the authority. Only
        // DocumentsHost is registered there, and it reaches VolumeDocuments through sDocuments.
        DocumentsHost.sDocuments = Robolectric.buildContentProvider(VolumeDocuments.class).create(info).get();
        Robolectric.buildContentProvider(DocumentsHost.class).create(AUTHORITY);
        Screens.grantStorage();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Backend.StorageDevice volume = null;
        // Keeps the last STORAGEVOLUME device in the list. The name check below fails if none is
        // found.
        for (Backend.StorageDevice device : Screens.devices(main).getStorageDevices()) {
            if (device.getBackendType() == Backend.Type.STORAGEVOLUME) volume = device;
        }
        assertEquals("ABCD-1234", volume.getName());

        FilePickerFragment.FilepickerConfig config = new FilePickerFragment.FilepickerConfig();
        config.mAllowDirCreate = true;
        // The picker opens on the volume device with folder creation allowed, so New folder is
        // offered.
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, FilePickerActivity.encodeParameters(
                main, "", "", config, Screens.devices(main).getStorageDevices(), volume)).setup().get();
        Screens.item(picker, "a.txt");
        Screens.newFolder(picker, "photos").performClick();
        // Without a grant, creating a folder first starts the directory access request.
        ShadowActivity.IntentForResult access = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals("android.os.storage.action.OPEN_EXTERNAL_DIRECTORY", access.intent.getAction());
        // The tree's document id is the volume path, which matches the path ids that
        // VolumeDocuments uses.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, sVolume.getPath());
        shadowOf(picker).receiveResult(access.intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Reaching /photos as the current location shows that the folder creation went ahead once
        // the grant came back.
        Screens.idleUntil(() -> "/photos".equals(Screens.devices(picker).getActiveFragment().getCurrentLocation().getLocationName()));
        assertTrue(new File(sVolume, "photos").isDirectory());
        // The grant is persisted with the content resolver, so the tree stays writable after this
        // activity.
        assertEquals(tree, picker.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        File raw = new File(picker.getCacheDir(), "raw");
        // Three bytes, so the copy on the volume can be checked by its length.
        Files.write(raw.toPath(), new byte[]{1, 2, 3});
        Backend.StorageItem stored = Screens.devices(picker).getActiveFragment().getCurrentLocation()
                .storeAndDeleteFile(picker, raw, "b.dng");
        assertEquals(3, new File(sVolume, "photos/b.dng").length());
        assertFalse(raw.exists());
        // Deleting the returned item removes the file from the volume as well.
        stored.delete(picker);
        assertFalse(new File(sVolume, "photos/b.dng").exists());
    }
}
