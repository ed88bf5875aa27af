/*
 * Exposes cameras reached through PTP sessions as storage devices, locations and items for the
 * file picker. Sessions enter through addSession, keyed by a hash of the connection address and
 * device info, and each CameraStorageDevice carries that key as mSessionId so later calls can find
 * the session again through getSession. Discovery runs on an AsyncTask that turns each session's
 * storage IDs into devices and merges them into mDiscoveredDevices. CameraLocation is a
 * folder-like object handle, and CameraItem is an object whose type, info and thumbnail PtpLoader
 * fills in later. Closing a device ends its shared session on a worker thread and reports the
 * removal on the main thread.
 */
package com.belmedex.libfilepicker.backend;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.LocationLoader;
import com.belmedex.libfilepicker.ParentLocationStorageItem;
import com.belmedex.libptp.PtpConnection;
import com.belmedex.libptp.PtpDataType;
import com.belmedex.libptp.PtpEvent;
import com.belmedex.libptp.PtpExceptions;
import com.belmedex.libptp.PtpSession;
import com.belmedex.libptp.PtpTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registered as the event listener of each connection passed to addSession, and its errors reach
 * device listeners through onError.
 */
public class PtpBackend extends Backend implements PtpConnection.EventCallbacks {

    @Override
    public void onEvent(PtpEvent e) {

    }

    /**
     * One storage of a camera, or a synthetic parent entry when a session has several storages,
     * identified by the session key plus a storage ID.
     */
    public static class CameraStorageDevice extends StorageDevice {
        private final PtpDataType.StorageID mStorageId;
        private final PtpDataType.StorageInfoDataSet mStorageInfo;
        private final String mDescription;
        /**
         * Key into mSessions, the hash computed in addSession, shared by every storage of the same
         * camera.
         */
        private final int mSessionId;

        @Override
        public Type getBackendType() {
            return Type.PTP;
        }

        @Override
        public String getName() {
            return mDescription;
        }

        @Override
        public void close() {
            PtpBackend backend = (PtpBackend) getInstance(Type.PTP);
            final PtpSession session = backend.getSession(this);
            // Another storage of the same camera may have closed the session already.
            if (session == null) {
                return;
            }
            // Removing the key before the worker thread starts makes getSession return null at
            // once for every storage of this camera, so a second close on a sibling returns early.
            backend.mSessions.remove(mSessionId);
            // The camera's other storages share the session, so they go with it.
            final List<StorageDevice> removed = new ArrayList<>(Collections.singletonList(this));
            // Built on the calling thread, so the removal list reflects mDiscoveredDevices at the
            // moment close was called.
            for (StorageDevice sd : backend.mDiscoveredDevices) {
                if (sd instanceof CameraStorageDevice && ((CameraStorageDevice) sd).mSessionId == mSessionId && !sd.equals(this)) {
                    removed.add(sd);
                }
            }

            // Session and connection teardown talk to the camera, so they run on a new thread and
            // close returns without waiting.
            new Thread() {
                @Override
                public void run() {
                    PtpConnection pc = session.getConnection();
                    try {
                        session.close();
                        if (pc.getSessions().isEmpty()) {
                            // last session gone: close the connection
                            pc.close();
                        }
                    } catch (PtpTransport.TransportError | PtpExceptions.PtpProtocolViolation e) {
                        // Transport and protocol failures go to onError, which tells device
                        // listeners; the removal is still posted afterwards.
                        backend.onError(e);
                    }

                    // notify the listeners on the main thread
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Backend.BackendDiscoveryListener bdl;
                            // Each registered discovery listener gets the same list: this device
                            // plus its sibling storages.
                            for (Iterator<BackendDiscoveryListener> iterator = mBackendListeners.iterator(); iterator.hasNext(); ) {
                                bdl = iterator.next();
                                bdl.onRemovedStorageDevices(removed);
                            }
                        }
                    });
                }
            }.start();
        }

        @Override
        public boolean needsClosing() {
            return true;
        }

        @Override
        public long getAvailableSpace() {
            return 0L;
        }

        @Override
        public StorageLocation getDefaultLocation() {
            // The default location is a synthetic root with handle -1 and an info record named
            // "Root"; PtpLoader treats handle -1 as the root and puts the combined entry first.
            PtpDataType.ObjectInfoDataSet dirEntry = new PtpDataType.ObjectInfoDataSet();
            dirEntry.mFilename = new PtpDataType.PtpString("Root");

            return new CameraLocation(this, null,
                    new PtpDataType.ObjectHandle(-1L), dirEntry);
        }

        @Override
        public boolean hasPermission(Activity parentActivity, ACCESS access) {
            // Only READ is reported as granted; getPermission answers at once with the same rule
            // and never prompts.
            return access == ACCESS.READ;
        }

        @Override
        public void getPermission(Activity parentActivity, ACCESS access, StorageDevicePermissionListener l) {
            l.onPermissionResult(this, access, access == ACCESS.READ);
        }

        protected PtpDataType.StorageID getStorageId() {
            return mStorageId;
        }

        /**
         * combination of session id + storage id
         */
        @Override
        public int hashCode() {
            // Joins the decimal strings before hashing, e.g. session 7 with storage 65537 hashes
            // the string "765537".
            return (String.valueOf(mSessionId) + String.valueOf(mStorageId.mValue)).hashCode();
        }

        /**
         * Only the discovery task creates devices this way.
         */
        private CameraStorageDevice(int sessionId, PtpDataType.StorageID storageID,
                                    PtpDataType.StorageInfoDataSet storageInfo, String description) {
            mSessionId = sessionId;
            mStorageId = storageID;
            mStorageInfo = storageInfo;
            mDescription = description;
        }


        /***** Parcelable ******************************************************************/

        private CameraStorageDevice(Parcel in) {
            // Fields must be read in the order writeToParcel writes them: session id, description,
            // storage id, storage info.
            mSessionId = in.readInt();
            mDescription = in.readString();
            mStorageId = (PtpDataType.StorageID) in.readSerializable();
            mStorageInfo = (PtpDataType.StorageInfoDataSet) in.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeInt(mSessionId);
            dest.writeString(mDescription);
            dest.writeSerializable(mStorageId);
            dest.writeSerializable(mStorageInfo);
        }

        public static final @NonNull
        Parcelable.Creator<CameraStorageDevice> CREATOR = new Parcelable.Creator<CameraStorageDevice>() {
            public CameraStorageDevice createFromParcel(Parcel in) {
                return new CameraStorageDevice(in);
            }

            public CameraStorageDevice[] newArray(int size) {
                return new CameraStorageDevice[size];
            }
        };
    }

    /**
     * A folder on a camera storage, identified by its object handle and linked to its parent
     * location up to the root.
     */
    public static class CameraLocation extends StorageLocation {
        private final PtpDataType.ObjectHandle mObjectHandle;
        private final PtpDataType.ObjectInfoDataSet mObjectInfo;
        private final CameraStorageDevice mCameraStorageDevice;
        private final CameraLocation mParent;
        /**
         * Computed once in the constructor and carried through the parcel instead of being
         * recomputed.
         */
        final int mHashCode; // computed from session id, storage id and object handle

        @Override
        public StorageDevice getStorageDevice() {
            return mCameraStorageDevice;
        }

        @Override
        public String getLocationName() {
            if (mObjectInfo == null) {
                // Without object info the name is the handle in eight hex digits, e.g. handle 255
                // gives "0x000000ff".
                return String.format("0x%08x", mObjectHandle.mValue);
            } else {
                return mObjectInfo.mFilename.mString;
            }
        }

        @Override
        public StorageLocation getParent() {
            return mParent;
        }

        @Override
        public boolean isExistingBlocking(Context ctx) {
            // Reports existence without asking the camera.
            return true;
        }

        @Override
        protected LocationLoader createLocationLoader(Context ctx) {
            return new PtpLoader(ctx, this);
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        /**
         * Puts directories first, the parent entry first among directories, then everything else
         * by ascending object handle. For example a directory with handle 9 sorts before a file
         * with handle 2, and directories 9 and 4 sort as 4, 9. Items that reach the last step are
         * cast to CameraItem.
         */
        private static Comparator<StorageItem> mComparator = new Comparator<StorageItem>() {
            @Override
            public int compare(StorageItem lhs, StorageItem rhs) {
                if (lhs.getType() == StorageItem.ItemType.DIR) { // dirs come first!
                    if (rhs.getType() != StorageItem.ItemType.DIR) {
                        return -1; // files after dir
                    } else {
                        // within dirs, we want the parent entry first...but this also allows equal hits!
                        if (lhs instanceof ParentLocationStorageItem) {
                            return -1;
                        }
                        if (rhs instanceof ParentLocationStorageItem) {
                            return 1;
                        }
                    }
                } else {
                    if (rhs.getType() == StorageItem.ItemType.DIR) {
                        return 1; // files after dir
                    }
                }

                // otherwise, compare by object handles
                return Long.valueOf(((CameraItem) lhs).getObjectHandle().mValue)
                        .compareTo(((CameraItem) rhs).getObjectHandle().mValue);
            }
        };

        @Override
        public Comparator<StorageItem> getItemComparator() {
            return mComparator;
        }

        /**
         * A synthetic directory item with handle 0 named "All files". Its type is set directly
         * instead of through addObjectData, so it is not TBD and PtpLoader skips the info query
         * for it.
         */
        protected CameraItem getCombinedDirEntry() {
            // combined view
            PtpDataType.ObjectInfoDataSet dirEntry = new PtpDataType.ObjectInfoDataSet();
            dirEntry.mFilename = new PtpDataType.PtpString("All files");

            CameraItem item = new CameraItem(this, new PtpDataType.ObjectHandle(0L));
            item.mItemType = StorageItem.ItemType.DIR;
            item.mObjectInfo = dirEntry;
            return item;
        }

        protected PtpDataType.ObjectHandle getObjectHandle() {
            return mObjectHandle;
        }

        protected PtpDataType.ObjectInfoDataSet getObjectInfo() {
            return mObjectInfo;
        }


        private CameraLocation(CameraStorageDevice cameraStorageDevice, CameraLocation parent,
                               PtpDataType.ObjectHandle objectHandle, PtpDataType.ObjectInfoDataSet objectInfo) {
            // session id + storage id + object handle, via string concat + hash
            mCameraStorageDevice = cameraStorageDevice;
            mParent = parent;
            mObjectHandle = objectHandle;
            mObjectInfo = objectInfo;
            // For example session 7, storage 1 and handle 42 hash the string "7142".
            mHashCode = (String.valueOf(mCameraStorageDevice.mSessionId) +
                    String.valueOf(mCameraStorageDevice.getStorageId().mValue) +
                    String.valueOf(mObjectHandle.mValue)).hashCode();
        }


        /***** Parcelable ******************************************************************/

        private CameraLocation(Parcel in) {
            // The parent is read back as a parcelable, so the whole ancestor chain travels with
            // the location.
            mCameraStorageDevice = in.readParcelable(CameraStorageDevice.class.getClassLoader());
            mParent = in.readParcelable(CameraLocation.class.getClassLoader());
            mObjectHandle = (PtpDataType.ObjectHandle) in.readSerializable();
            mObjectInfo = (PtpDataType.ObjectInfoDataSet) in.readSerializable();
            mHashCode = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(mCameraStorageDevice, flags);
            dest.writeParcelable(mParent, flags);
            dest.writeSerializable(mObjectHandle);
            dest.writeSerializable(mObjectInfo);
            dest.writeInt(mHashCode);
        }

        public static final @NonNull
        Parcelable.Creator<CameraLocation> CREATOR = new Parcelable.Creator<CameraLocation>() {
            public CameraLocation createFromParcel(Parcel in) {
                return new CameraLocation(in);
            }

            public CameraLocation[] newArray(int size) {
                return new CameraLocation[size];
            }
        };
    }

    /**
     * One object in a location; it starts with only a handle and type TBD until addObjectData
     * supplies its info.
     */
    public static class CameraItem extends StorageItem {
        private final CameraLocation mCameraLocation;
        private final PtpDataType.ObjectHandle mObjectHandle;
        private ItemType mItemType = ItemType.TBD; // follows from ObjectFormatCode, which we need to query the OS
        private PtpDataType.ObjectInfoDataSet mObjectInfo;
        /**
         * PtpLoader sets this before fetching the thumbnail, so it marks an attempt and stays true
         * even when the fetch fails or yields no bitmap.
         */
        private boolean mIsThumbLoaded = false;
        /**
         * Not written to the parcel, so a restored item has no thumbnail.
         */
        private transient Bitmap mBitmap;
        /**
         * Downloaded copy in the cache dir, returned by loadFileBlocking until releaseFile clears
         * it.
         */
        private File mTmpFile;

        /**
         * Thumbnail format values for which addThumbnail sets isJpeg.
         */
        private final static Integer RECOGNIZED_THUMB_OBJECTCODES[] = {
                14337,
                14340,
                14343,
                14344,
                14347
        };

        @Override
        public StorageLocation getStorageLocation() {
            return mCameraLocation;
        }

        @Override
        public StorageLocation toStorageLocation() {
            // Only directories become locations; the new location's parent is this item's
            // location, which extends the chain by one level.
            if (mItemType != ItemType.DIR) {
                return null;
            }
            return new CameraLocation(
                    mCameraLocation.mCameraStorageDevice, mCameraLocation, mObjectHandle, mObjectInfo);
        }

        @Override
        public String getName() {
            if (null == mObjectInfo) {
                return String.format("0x%08x", mObjectHandle.mValue);
            } else {
                return mObjectInfo.mFilename.mString;
            }
        }

        @Nullable
        @Override
        public Date getDate() {
            // Falls back from modification date to capture date to the epoch, Date(0); it returns
            // null only when info is not loaded yet.
            if (null == mObjectInfo) {
                return null;
            } else if (null != mObjectInfo.mModificationDate.mDate) {
                return mObjectInfo.mModificationDate.mDate;
            } else if (null != mObjectInfo.mCaptureDate.mDate) {
                return mObjectInfo.mCaptureDate.mDate;
            } else {
                return new Date(0);
            }
        }

        @Override
        public long getSize() {
            // -1 means the size is unknown because object info is not loaded.
            return (null == mObjectInfo) ? -1 : mObjectInfo.mObjectCompressedSize.mValue;
        }

        @Override
        public ItemType getType() {
            return mItemType;
        }

        @Override
        public boolean isThumbLoaded() {
            return mIsThumbLoaded;
        }

        @Override
        public Bitmap getThumbnail() {
            return mBitmap;
        }

        @Override
        public File loadFileBlocking(Context ctx, LoadingProgressListener progressListener) throws BackendException {
            // Later calls return the cached copy without contacting the camera.
            if (null != mTmpFile) {
                return mTmpFile;
            }

            PtpSession session = ((PtpBackend) Backend.getInstance(Type.PTP)).
                    getSession(mCameraLocation.mCameraStorageDevice);
            // The session is gone once any storage of this camera was closed.
            if (null == session) {
                throw new BackendException("Cannot find PtpSession to load file!");
            }
            File ret = null;
            FileOutputStream out = null;
            try {
                File cacheDir = ctx.getExternalCacheDir();
                // The file name comes from the object info the camera sent.
                File target = new File(cacheDir, getName());
                String basePath = (null == cacheDir ? new File("") : cacheDir).getCanonicalPath();
                // Canonical paths reject names that resolve outside the cache dir, e.g. "../x";
                // with no external cache dir the base is the working directory's canonical path.
                if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new BackendException("Invalid file name for PTP object!");
                }
                ret = target;
                // A leftover file with the same name is deleted before writing.
                if (ret.exists()) {
                    ret.delete();
                }

                out = new FileOutputStream(ret);

                PtpSession.DataLoadListener dataLoadListener = null;
                if (null != progressListener) {
                    dataLoadListener = new PtpSession.DataLoadListener() {
                        @Override
                        public void onDataLoaded(long bytesLoaded, long total) {
                            // Reports a fraction, e.g. 512 of 2048 bytes gives 0.25; a total of 0
                            // reports 1.0 so a zero-length object shows as complete.
                            progressListener.onLoadProgress(total == 0 ? 1.0f : ((float) bytesLoaded / (float) total));
                        }
                    };
                }

                // The whole object is read into memory as one array, then written in a single
                // call.
                byte[] data = session.getObject(this.getObjectHandle(), dataLoadListener);
                out.write(data);

            } catch (Exception e) {
                // Any failure deletes the partial file and is rewrapped, including the path-check
                // exception, which is thrown while ret is still null so nothing is deleted.
                if (null != ret) {
                    ret.delete();
                }
                throw new BackendException("Error loading file over PTP!", e);
            } finally {
                // Close errors are ignored; when the failure came before the stream opened, out is
                // null and that exception is swallowed here too.
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
            // Cached only after a successful write.
            mTmpFile = ret;
            return ret;
        }

        @Override
        public void releaseFile() {
            if (null == mTmpFile) {
                return;
            }
            // The next loadFileBlocking downloads the object again.
            mTmpFile.delete();
            mTmpFile = null;
        }

        protected PtpDataType.ObjectHandle getObjectHandle() {
            return mObjectHandle;
        }

        protected CameraItem(CameraLocation loc, PtpDataType.ObjectHandle objectHandle) {
            mCameraLocation = loc;
            mObjectHandle = objectHandle;
        }

        /**
         * Maps the format code type: ASSOCIATION to DIR, IMAGE and RAW to themselves, anything
         * else to OTHER; null info keeps TBD.
         */
        public void addObjectData(PtpDataType.ObjectInfoDataSet objectInfo) {
            if (null == objectInfo) {
                return; // leave TBD
            }
            mObjectInfo = objectInfo;
            switch (mObjectInfo.mObjectFormatCode.getType()) {
                case ASSOCIATION:
                    mItemType = ItemType.DIR;
                    break;
                case IMAGE:
                    mItemType = ItemType.IMAGE;
                    break;
                case RAW:
                    mItemType = ItemType.RAW;
                    break;
                default:
                    mItemType = ItemType.OTHER;
                    break;
            }
        }

        public void setThumbLoaded(boolean flag) {
            mIsThumbLoaded = flag;
        }

        /**
         * Needs object info for the thumbnail format and size; it leaves no bitmap when info is
         * missing, the thumbnail format is not an image, or the data is null or empty.
         */
        public void addThumbnail(byte[] thumb) {
            if (null == mObjectInfo) {
                return; // object info not loaded yet
            }

            // only image type codes are handled
            if (mObjectInfo.mThumbFormat.getType() != PtpDataType.ObjectFormatCode.ObjectType.IMAGE) {
                return;
            }
            if (null == thumb || thumb.length == 0) {
                return;
            }
            ThumbnailLoader.ThumbnailData d = new ThumbnailLoader.ThumbnailData();
            d.isJpeg = Arrays.asList(RECOGNIZED_THUMB_OBJECTCODES).contains(mObjectInfo.mThumbFormat.mValue);
            d.thumbData = thumb;
            // Thumbnail dimensions from the object info are narrowed to int for the decoder.
            d.height = (int) mObjectInfo.mThumbPixHeight.mValue;
            d.width = (int) mObjectInfo.mThumbPixWidth.mValue;

            try {
                Bitmap b = ThumbnailLoader.createBitmap(d);
                mBitmap = ThumbnailLoader.resizeBitmap(b);
                // Recycles only when resizing produced a new bitmap; if resize returned the same
                // object, recycling it would free the bitmap kept in mBitmap.
                if (mBitmap != b) {
                    b.recycle(); // manually free the expensive bitmap data
                }
            } catch (OutOfMemoryError e) {
                // Running out of memory while decoding leaves the item without a thumbnail.
                mBitmap = null;
            }
        }

        @Override
        public boolean equals(Object o) {
            // Compares only object handles, not location or storage.
            return ((CameraItem) o).mObjectHandle.mValue == mObjectHandle.mValue;
        }

        /***** Parcelable ******************************************************************/

        private CameraItem(Parcel in) {
            // Reads location, handle as a long, type and info; the thumbnail, loaded flag and
            // downloaded file are not restored.
            mCameraLocation = in.readParcelable(CameraLocation.class.getClassLoader());
            mObjectHandle = new PtpDataType.ObjectHandle(in.readLong());
            mItemType = (ItemType) in.readSerializable();
            mObjectInfo = (PtpDataType.ObjectInfoDataSet) in.readSerializable();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeParcelable(mCameraLocation, flags);
            dest.writeLong(mObjectHandle.mValue);
            dest.writeSerializable(mItemType);
            dest.writeSerializable(mObjectInfo);
        }

        public static final @NonNull
        Parcelable.Creator<CameraItem> CREATOR = new Parcelable.Creator<CameraItem>() {
            public CameraItem createFromParcel(Parcel in) {
                return new CameraItem(in);
            }

            public CameraItem[] newArray(int size) {
                return new CameraItem[size];
            }
        };
    }

    /**
     * A concurrent map, which lets the discovery task iterate on a background thread while close
     * removes entries from another thread.
     */
    private Map<Integer, PtpSession> mSessions = new ConcurrentHashMap<>();

    /**
     * The key hashes the address string joined with the device info string, so adding the same
     * camera again replaces its earlier session. The backend also registers itself as that
     * connection's event listener.
     */
    public void addSession(PtpSession s) {
        String sessionIdentifier = s.getConnection().getAddress().toString() +
                s.getConnection().getDeviceInfo().toString();
        int siHash = sessionIdentifier.hashCode();
        mSessions.put(siHash, s);

        s.getConnection().registerListener(this);

    }

    public PtpSession getSession(CameraStorageDevice csd) {
        // Returns null when the session was never added or has been removed by close.
        return mSessions.get(csd.mSessionId);
    }

    @Override
    public void discoverDevices(Activity parentActivity, BackendDiscoveryListener listener) {
        // With no sessions the listener is never called.
        if (mSessions.isEmpty()) {
            return;
        }
        new PtpDeviceDiscoverer().execute(listener);
    }

    private class PtpDeviceDiscoverer extends AsyncTask<BackendDiscoveryListener, Void, List<StorageDevice>> {
        BackendDiscoveryListener mDiscoveryListener;

        @Override
        protected List<StorageDevice> doInBackground(BackendDiscoveryListener... p) {
            // Only the first listener passed to execute is kept and notified.
            mDiscoveryListener = p[0];

            List<StorageDevice> ret = new ArrayList<>();

            try {
                for (Map.Entry<Integer, PtpSession> entry : mSessions.entrySet()) {
                    int sessionId = entry.getKey();
                    PtpSession session = entry.getValue();

                    PtpDataType.StorageID[] sids = session.getStorageIDs();
                    String model = session.getConnection().getDeviceInfo().mModel.mString;

                    // With more than one storage, a synthetic device with storage ID -1 named
                    // after the model comes before the real ones; two cards give three devices.
                    if (sids.length > 1) {
                        // fake storage device one level above the storage roots
                        ret.add(new CameraStorageDevice(
                                sessionId, new PtpDataType.StorageID(-1L),
                                new PtpDataType.StorageInfoDataSet(), model));
                    }

                    for (PtpDataType.StorageID sid : sids) {
                        PtpDataType.StorageInfoDataSet storageInfo = session.getStorageInfo(sid);
                        String descr = "";
                        // Picks the volume label, then the storage description, then the storage
                        // ID's string, and joins it to the model as "model:descr".
                        if (!"".equals(storageInfo.mVolumeLabel.mString)) {
                            descr = storageInfo.mVolumeLabel.mString;
                        } else if (!"".equals(storageInfo.mStorageDescription.mString)) {
                            descr = storageInfo.mStorageDescription.mString;
                        } else {
                            descr = sid.toString();
                        }
                        ret.add(new CameraStorageDevice(sessionId, sid, storageInfo, model + ":" + descr));
                    }
                }
            } catch (Exception e) {
            }

            // An exception anywhere ends discovery early and returns the devices gathered so far.
            return ret;
        }

        @Override
        protected void onPostExecute(List<StorageDevice> cameraDevices) {
            // Removing before adding replaces earlier entries equal to the new ones instead of
            // duplicating them.
            mDiscoveredDevices.removeAll(cameraDevices);
            mDiscoveredDevices.addAll(cameraDevices);

            // Runs on the main thread, as AsyncTask delivers onPostExecute there.
            mDiscoveryListener.onDiscoveredStorageDevices(cameraDevices);
        }
    }

    @Override
    public void onError(Exception e) {
        // Listeners get the exception's message, or "Error" when the exception is null.
        String error = null != e ? e.getMessage() : "Error";
        // Every discovered device that has a device listener is notified, each through its own
        // post to the main looper.
        for (StorageDevice sd : mDiscoveredDevices) {
            if (null != sd.mDeviceListener) {
                // we use a new handler...just to be sure as it's an error on maybe wrong thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        sd.mDeviceListener.onDeviceError(sd, error, e);
                    }
                });
            }
        }
    }
}
