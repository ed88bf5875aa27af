/*
 * Finds external storage volumes on Android N and later, and adapts the file-based device,
 * location and item types so that writes go through a DocumentFile tree granted by the volume's
 * access intent. discoverDevices matches each external root directory to a StorageVolume and swaps
 * the resulting devices into the shared discovered list. getPermission starts the access intent,
 * and onActivityResult stores the returned tree URI in a static map keyed by the device's hash
 * code. Locations find their DocumentFile by walking from that tree root down the path names, and
 * items find theirs through their location. The wrap helpers turn results of the parent types into
 * these subclasses, so later write calls reach the document-based code.
 */
package com.belmedex.libfilepicker.backend;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.belmedex.libfilepicker.Backend;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A Storage Volume backend only for Android Nougat and up, to access external storage
 * volumes. To write, permission has to be requested first through the volume's access intent.
 */
@TargetApi(Build.VERSION_CODES.N)
public class StorageVolumeBackend extends FileBackend {

    /**
     * Passes false as loadAllDevices: the volumes other than the primary one are discovered here,
     * as storage volumes.
     */
    public StorageVolumeBackend() {
        super(false);
    }

    @Override
    public void discoverDevices(Activity activity, BackendDiscoveryListener listener) {
        List<StorageDevice> discoveredStorageVolumeDevices = new ArrayList<>();

        List<File> externalRootDirs = getExternalRootDirs(activity);

        StorageManager sm = activity.getSystemService(StorageManager.class);
        StorageVolume vol;
        for (File f : externalRootDirs) {
            vol = sm.getStorageVolume(f);
            // StorageManager.getStorageVolume returns null for a directory on no known volume, so
            // such directories yield no device; the device is named after the directory's last
            // path segment.
            if (vol == null) continue;
            discoveredStorageVolumeDevices.add(new StorageVolumeDevice(vol, f, f.getName()));
        }

        // replace all known storage volume devices in mDiscoveredDevices with new objects
        mDiscoveredDevices.removeAll(discoveredStorageVolumeDevices);
        // The removeAll before this line makes the new objects take the place of equal old ones
        // instead of sitting beside them.
        mDiscoveredDevices.addAll(discoveredStorageVolumeDevices);

        // broadcast to listener
        listener.onDiscoveredStorageDevices(discoveredStorageVolumeDevices);
    }

    /**
     * An implementation of FileStorageDevice, and StorageDevice. Read access is
     * handled by FileStorageDevice; write access requires a persisted tree URI
     * for the root of the volume.
     */
    public static class StorageVolumeDevice extends FileStorageDevice {

        /**
         * Shared by every instance and keyed by hashCode, so a device rebuilt by a later discovery
         * or from a parcel finds the tree URI granted to an earlier, equal-hashing instance; the
         * map is synchronized, and no shown code removes entries.
         */
        private static Map<Integer, Uri> mRootUris = Collections.synchronizedMap(new HashMap<Integer, Uri>());
        private final StorageVolume mStorageVolume;

        private DocumentFile mCachedRootDocFile;

        /**
         * A non-null result is cached for good, but a null one is not, so a tree URI stored after
         * a first failed call is picked up on the next call.
         */
        private DocumentFile getRootDocFile(Context c) {
            if (mCachedRootDocFile != null) return mCachedRootDocFile;
            if (getRootUri() == null) {
                mCachedRootDocFile = null;
            } else {
                mCachedRootDocFile = DocumentFile.fromTreeUri(c, getRootUri());
            }
            return mCachedRootDocFile;
        }

        private void setRootUri(Uri rootUri) {
            mRootUris.put(this.hashCode(), rootUri);
        }

        private Uri getRootUri() {
            return mRootUris.get(this.hashCode());
        }

        @Override
        public Backend.Type getBackendType() {
            return Backend.Type.STORAGEVOLUME;
        }

        @Override
        public StorageLocation getDefaultLocation() {
            return StorageVolumeLocation.wrapFileLocation(super.getDefaultLocation());
        }

        @Override
        public CAPABILITY isStoreFileCapable() {
            // Writing always needs the document-tree grant, even on the primary volume, and folder
            // creation reuses the same answer.
            return CAPABILITY.NEED_PERMISSION;
        }

        @Override
        public CAPABILITY isCreateSubLocationCapable() {
            return isStoreFileCapable();
        }

        @Override
        public int hashCode() {
            // Offsets the parent's hash by the hash of the type name; this value is the key into
            // mRootUris, so changing it loses access to URIs stored under the old key. Int
            // overflow simply wraps.
            return Backend.Type.STORAGEVOLUME.name().hashCode() + super.hashCode();
        }

        @Override
        public boolean hasPermission(Activity activity, ACCESS permission) {
            // Read checks go to the parent; write counts as granted exactly when a tree URI has
            // been stored for this hash code.
            if (permission == ACCESS.READ) {
                return super.hasPermission(activity, permission);
            } else {
                return getRootUri() != null;
            }
        }

        @Override
        public void getPermission(Activity activity, ACCESS permission, StorageDevicePermissionListener listener) {
            if (hasPermission(activity, permission)) {
                listener.onPermissionResult(this, permission, true);
            } else if (permission == ACCESS.READ) {
                super.getPermission(activity, permission, listener);
            } else {
                // Listeners are grouped by request code, so several write requests that arrive
                // before the result all wait on one activity result and are all answered by
                // onActivityResult.
                int code = getRequestCode(permission);
                if (!mPermissionListeners.containsKey(code)) {
                    mPermissionListeners.put(code, new ArrayList<StorageDevicePermissionListener>());
                }
                mPermissionListeners.get(code).add(listener);

                // A null directory asks for access to the whole volume, whose tree URI then serves
                // as the root for every location on it.
                Intent intent = mStorageVolume.createAccessIntent(null);

                try {
                    activity.startActivityForResult(intent, code);
                } catch (ActivityNotFoundException err) {
                    // If no activity handles the intent and the manufacturer is Xiaomi, the user
                    // sees a toast and the listener gets false; on any other manufacturer the
                    // exception propagates to the caller.
                    if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                        String xiaomiBug = "Cannot get relevant write permissions on this device (" + getName() + ") due to a bug by Xiaomi. Sorry.";
                        Toast.makeText(activity, xiaomiBug, Toast.LENGTH_LONG).show();
                        listener.onPermissionResult(this, permission, false);
                    } else {
                        throw err;
                    }
                }
            }
        }

        @Override
        public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

            // Only the write code is handled here; read codes and unrelated codes return false so
            // that other handlers can take them.
            ACCESS permission = null;
            if (requestCode == getRequestCode(ACCESS.READ)) {
                permission = ACCESS.READ;
            } else if (requestCode == getRequestCode(ACCESS.WRITE)) {
                permission = ACCESS.WRITE;
            }
            if (permission != ACCESS.WRITE) return false; // read is handled in super

            boolean granted = (resultCode == Activity.RESULT_OK);

            if (granted) {
                // a granted result must carry the tree URI
                if (data.getData() == null) {
                    granted = false;
                    String warning = "Something went wrong when trying to get write-permission. Try again!";
                    Toast.makeText(activity, warning, Toast.LENGTH_LONG).show();
                } else {
                    // Persisting the grant keeps the tree URI usable after the app restarts; it is
                    // stored only after the grant is taken.
                    activity.getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    setRootUri(data.getData());
                }
            }

            // notify the waiting listeners
            List<StorageDevicePermissionListener> listeners = mPermissionListeners.get(requestCode);

            // Without a listener list for this code the method reports the result as unhandled,
            // even though a URI may already have been stored above.
            if (listeners == null) return false;

            for (StorageDevicePermissionListener l : listeners)
                l.onPermissionResult(this, permission, granted);

            // Clearing the list makes each listener hear exactly one result, and the next request
            // starts with an empty list.
            listeners.clear();
            return true;
        }

        private StorageVolumeDevice(StorageVolume storageVolume, File volume, String volumeName) {
            // Whether the volume is primary is passed up to the parent device.
            super(volume, volumeName, storageVolume.isPrimary());
            mStorageVolume = storageVolume;
        }

        public static final Parcelable.Creator<StorageVolumeDevice> CREATOR = new Parcelable.Creator<StorageVolumeDevice>() {
            public StorageVolumeDevice createFromParcel(Parcel in) {
                return new StorageVolumeDevice(in);
            }

            public StorageVolumeDevice[] newArray(int size) {
                return new StorageVolumeDevice[size];
            }
        };

        private StorageVolumeDevice(Parcel in) {
            super(in);
            // Reads must follow the order of writeToParcel: the parent's fields first, then the
            // StorageVolume.
            mStorageVolume = in.readParcelable(StorageVolume.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mStorageVolume, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * A Storage Volume Location.
     */
    public static class StorageVolumeLocation extends FileBackend.FileLocation {
        private DocumentFile mCachedLocationDocFile = null;

        private StorageVolumeLocation(StorageVolumeDevice device, File location) {
            super(device, location);
        }

        /**
         * Null passes through unchanged; otherwise the location must belong to a
         * StorageVolumeDevice and be a FileLocation, or the casts throw ClassCastException.
         */
        private static StorageVolumeLocation wrapFileLocation(StorageLocation location) {
            if (location == null) return null;
            else
                return new StorageVolumeLocation((StorageVolumeDevice) location.getStorageDevice(), ((FileLocation) location).getDirFile());
        }

        /**
         * Gets the location's DocumentFile by walking up from the location to the volume root to
         * collect names, then down the tree with findFile. Example: root /storage/ABCD and
         * location /storage/ABCD/DCIM/Camera give the parts [DCIM, Camera], looked up in that
         * order. Only a successful trace is cached.
         */
        private DocumentFile getLocationDocFile(Context c) throws BackendException {
            if (mCachedLocationDocFile != null) return mCachedLocationDocFile;
            DocumentFile docFile = ((StorageVolumeDevice) getStorageDevice()).getRootDocFile(c);

            File rootFile = ((StorageVolumeDevice) getStorageDevice()).getRootFile();

            File loc = getDirFile();

            // Without a stored tree URI there is nothing to walk from, so write operations fail
            // here first.
            if (docFile == null) throw new BackendException("Could not trace DocumentFile - no write permission!");

            LinkedList<String> pathParts = new LinkedList<>();

            while (!loc.equals(rootFile)) {
                pathParts.addFirst(loc.getName());
                loc = loc.getParentFile();
                // Running out of parents means the location is not under the volume root.
                if (loc == null) throw new BackendException("Could not trace DocumentFile!");
            }

            for (String part : pathParts) {
                docFile = docFile.findFile(part);
                // A missing folder name in the document tree aborts the trace instead of returning
                // a wrong node.
                if (docFile == null) throw new BackendException("Could not trace DocumentFile!");
            }
            mCachedLocationDocFile = docFile;
            return mCachedLocationDocFile;
        }

        @Override
        public StorageLocation getParent() {
            return wrapFileLocation(super.getParent());
        }

        @Override
        public Backend.StorageItem findItemBlocking(String s) throws BackendException {
            return StorageVolumeItem.wrapFileItem(super.findItemBlocking(s));
        }

        @Override
        public StorageLocation createSubLocation(Context c, String name) throws BackendException {
            // createDirectory returns null on failure; the new location is built from the plain
            // path with the requested name.
            if (getLocationDocFile(c).createDirectory(name) == null) throw new BackendException("Could not create folder!");
            return new StorageVolumeLocation((StorageVolumeDevice) getStorageDevice(), new File(getDirFile(), name));
        }

        @Override
        public StorageItem storeAndDeleteFile(Context c, File f, String name) throws BackendException {
            // The generic binary MIME type is passed so that the name is not tied to a known type;
            // createFile returns null on failure.
            DocumentFile newFile = getLocationDocFile(c).createFile("application/octet-stream", name);
            if (newFile == null) throw new BackendException("Could not create new file!");

            FileInputStream is = null;
            BufferedOutputStream out = null;
            try {
                is = new FileInputStream(f);
                out = new BufferedOutputStream(c.getContentResolver().openOutputStream(newFile.getUri()));

                // Copies in 8 KB chunks; read returns -1 at the end of the stream, which ends the
                // loop.
                byte bbuf[] = new byte[8192];
                int len;
                while ((len = is.read(bbuf)) > 0) {
                    out.write(bbuf, 0, len);
                }
                // Closing writes the last buffered bytes, so its failure is a failed copy.
                out.close();
            } catch (Exception e) {
                // Any failure, including opening the source or the document stream, ends up as
                // this exception, and the source file is kept.
                throw new BackendException("Could not copy file '" + f.getName() + "' to '" + getFullName() + "'");
            } finally {
                // Close errors here are swallowed, so they never hide the exception thrown from
                // the catch block; after a successful copy the stream is already closed.
                try {
                    if (is != null)
                        is.close();
                    if (out != null)
                        out.close();
                } catch (Exception e) { //NOPMD
                    // eat it!
                }
            }
            // The source file is deleted only once the copy is complete; a failed copy keeps it.
            f.delete();

            // The returned item points at the plain path built from the requested name.
            return new StorageVolumeItem(this, new File(getDirFile(), name));
        }

        public static final Parcelable.Creator<StorageVolumeLocation> CREATOR = new Parcelable.Creator<StorageVolumeLocation>() {
            public StorageVolumeLocation createFromParcel(Parcel in) {
                return new StorageVolumeLocation(in);
            }

            public StorageVolumeLocation[] newArray(int size) {
                return new StorageVolumeLocation[size];
            }
        };

        private StorageVolumeLocation(Parcel in) {
            // No extra fields are parceled; the cached DocumentFile is rebuilt lazily after
            // unparceling.
            super(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * A StorageVolumeItem
     */
    public static class StorageVolumeItem extends FileItem {

        /**
         * Holds the item's DocumentFile once found; a null lookup is not kept, so the next call
         * searches again.
         */
        DocumentFile mCachedItemDocFile = null;

        StorageVolumeItem(StorageVolumeLocation storageLocation, File file) {
            super(storageLocation, file);
        }

        /**
         * Null passes through; otherwise the item's location must already be a
         * StorageVolumeLocation and the item a FileItem, or the casts fail.
         */
        private static StorageVolumeItem wrapFileItem(Backend.StorageItem item) {
            if (item == null) return null;
            else
                return new StorageVolumeItem((StorageVolumeLocation) item.getStorageLocation(), ((FileItem) item).getFile());
        }

        private DocumentFile getDocFileItem(Context c) throws BackendException {
            if (mCachedItemDocFile != null) return mCachedItemDocFile;
            // Searches the location's document folder for a child with the file's name; it throws
            // when the location cannot be traced and yields null when no such child exists.
            mCachedItemDocFile = ((StorageVolumeLocation) getStorageLocation()).getLocationDocFile(c).findFile(getFile().getName());
            return mCachedItemDocFile;
        }

        @Override
        public StorageLocation toStorageLocation() {
            return StorageVolumeLocation.wrapFileLocation(super.toStorageLocation());
        }

        @Override
        public void delete(Context c) throws BackendException {
            DocumentFile file = getDocFileItem(c);
            // A missing document and a refused delete are both reported as the same exception.
            if (file == null || !file.delete())
                throw new BackendException("Could not delete item!");
        }

        public static final Parcelable.Creator<StorageVolumeItem> CREATOR = new Parcelable.Creator<StorageVolumeItem>() {
            public StorageVolumeItem createFromParcel(Parcel in) {
                return new StorageVolumeItem(in);
            }

            public StorageVolumeItem[] newArray(int size) {
                return new StorageVolumeItem[size];
            }
        };

        private StorageVolumeItem(Parcel in) {
            super(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
