package com.belmedex.libfilepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.belmedex.libfilepicker.backend.DummyBackend;
import com.belmedex.libfilepicker.backend.FileBackend;
import com.belmedex.libfilepicker.backend.PtpBackend;
import com.belmedex.libfilepicker.backend.StorageVolumeBackend;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base class for a Backend, can discover devices and store and shows storage devices
 */
public abstract class Backend {

    private static final int MAX_NUMBER_PATHS_CACHED = 5;
    /**
     * Access-ordered LinkedHashMap, so get() and put() move a location to the newest end and the
     * eldest entry is always the least recently used. It is wrapped in synchronizedMap because
     * load() can be called from any thread.
     */
    private Map<StorageLocation,LocationLoader> mLoaderCache = Collections.synchronizedMap(new LinkedHashMap<StorageLocation, LocationLoader>(10, 0.75f, true){
        @Override
        protected boolean removeEldestEntry(Map.Entry<StorageLocation, LocationLoader> eldest) {
            // Holds at most MAX_NUMBER_PATHS_CACHED (5) loaders. Putting a sixth evicts the least
            // recently used one, which is first detached and reset so it stops reporting to stale
            // listeners.
            if (size() > MAX_NUMBER_PATHS_CACHED){
                LocationLoader loader = eldest.getValue();
                loader.deRegisterListener();
                loader.reset();
                return true;
            }
            return false;
        }
    } );
    public void invalidateLocationCache(){
        while (!mLoaderCache.isEmpty()) {
            // Takes the first key fresh on every pass instead of iterating, because the call below
            // removes from the map and would break a live iterator.
            invalidateLocationCache(mLoaderCache.keySet().iterator().next());
        }
    }
    public void invalidateLocationCache(StorageLocation location){
        // Removing first means a loader already evicted or invalidated returns null here and is
        // not reset twice.
        LocationLoader loader = mLoaderCache.remove(location);
        if (loader == null) return;
        loader.deRegisterListener();
        loader.reset();
    }

    protected List<StorageDevice> mDiscoveredDevices = new ArrayList<>();

    public List<StorageDevice> getDiscoveredDevices() {
        // Returns the live list, not a copy, so callers see later additions and removals.
        return mDiscoveredDevices;
    }

    /**
     * Listener that gets notified whenever we discover or remove some storage device.
     */
    public interface BackendDiscoveryListener {
        void onDiscoveredStorageDevices(List<StorageDevice> devices);
        void onRemovedStorageDevices(List<StorageDevice> devices);
    }

    /**
     * Static, so one listener set is shared by every Backend instance. The plain ArrayList is not
     * synchronized.
     */
    protected static List<BackendDiscoveryListener> mBackendListeners = new ArrayList<>();

    /**
     * Registers a BackendDiscoveryListener
     * @param listener The listener to be added
     */
    public static void registerListener(BackendDiscoveryListener listener){
        mBackendListeners.add(listener);
    }

    /**
     * Removes a listener
     * @param listener The listener to be removed
     */
    public static void deregisterListener(BackendDiscoveryListener listener){
        mBackendListeners.remove(listener);
    }

    /**
     * Discovers the devices of this backend
     * @param activity The activity that is currently targeted for loading (used for request permission
     */
    public abstract void discoverDevices(Activity activity, BackendDiscoveryListener listener);

    /**
     * Discovers all devices for every Backend available!
     * @param activity The activity that is currently targeted for loading (used for request permission
     * @param listener An extra listener only for this request
     */
    public static void discoverAllDevices(Activity activity, BackendDiscoveryListener listener){
        // Only the types in mSupportedBackends are asked. DUMMY and the file type not picked for
        // this SDK level are never discovered here.
        for (Type type : mSupportedBackends) {
                getInstance(type).discoverDevices(activity, listener);
        }
    }
    /**
     * Forwards the callback for onRequestPermissionsResult() to the Backends
     * @param activity The activity that is currently targeted for loading
     * @param requestCode The requestCode of the callback
     * @param permissions The permissions that were requested?
     * @param grantResults The rseults of the permissions
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        for (Type type : mSupportedBackends) {
            // Offers the result to each discovered device in turn. The first device that returns
            // true consumes it and no further device or backend sees it.
            for (StorageDevice device : getInstance(type).mDiscoveredDevices) {
                if (device.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)){
                    return;
                }
            }
        }
    }

    /**
     * Forwards a call of onActivityResult to the backends that started activities and need them...
     * @param activity The activity that is currently targeted for loading
     * @param requestCode the requestCode provided by startActivityForResult
     * @param resultCode the resultCode provided by android
     * @param data th data from android's onActivityResult
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        for (Type type : mSupportedBackends) {
            for (StorageDevice device : getInstance(type).mDiscoveredDevices) {
                if (device.onActivityResult(activity, requestCode, resultCode, data)){
                    return;
                }
            }
        }
    }
    /**
     * An item (file or directory) that is stored in a storage location
     */
    public abstract static class StorageItem implements Parcelable {
        /**
         * Returns the type of the location that the StorageItem or the Thumnail of it is loaded!
         * This method might be expensive / blocking!
         * @return the type
         */
        public abstract ItemType getType();

        /**
         * Returns the location that this item represents (as location) if this is a directory!
         * @return the location of this item
         */
        public abstract StorageLocation toStorageLocation();

        /**
         * The location that this item is in, so its parent!
         * @return the location of the parent!
         */
        public abstract StorageLocation getStorageLocation();

        /**
         * Checks if this item has been fully loaded, if it is only placeholder or temporary loaded object.
         * Can optionally check if a thumbnail exists and has been loaded, if we need one.
         * @return is this item fully loaded?
         */
        public abstract boolean isThumbLoaded();

        /**
         * Loads a thumbnail to the StorageItem asynchronously. This loading will be finished
         * when the getThumnail() method will actually return a thumbnail from this method.
         * It is no problem to call this method multiple times.
         * @param listeners collection of listeners that should be notified once the thumbnail is loaded? (maybe we should avoid this?)
         */
        public void loadThumbnail(Set<LocationLoader.LoaderCallbacks> listeners){

        };

        /**
         * Returns a thumbnail, if available. NEEDS to be loaded previously with loadThumbnail()
         * @return the loaded bitmap or null.
         */
        public abstract Bitmap getThumbnail();

        /**
         * Returns the real name of this item
         * @return the name of this StorageItem
         */
        public abstract String getName();

        /**
         * Returns the size in bytes
         * @return The size in bytes (needed for overall size displays)
         */
        public abstract long getSize();

        /**
         * Returns the date of this item, if known
         */
        @Nullable
        public abstract Date getDate();

        /**
         * progressListener may be null, as the overload below passes null.
         */
        public abstract File loadFileBlocking(Context context, LoadingProgressListener progressListener) throws BackendException;

        public interface LoadingProgressListener {void onLoadProgress(float progress);}

        public File loadFileBlocking(Context context) throws BackendException {
            return loadFileBlocking(context, null);
        }

        public abstract void releaseFile();

        public void delete(Context context) throws BackendException {
            // Default for backends without delete support. Subclasses that can delete override
            // this.
            throw new BackendException("Delete() not supported!");
        }
        public enum ItemType{
            /**
             * Placeholder while the real type is not yet known. getType() may block to resolve it.
             */
            TBD, //not loaded yet
            DIR,
            RAW,
            IMAGE,
            OTHER
        }
    }


    /**
     * This is a storage location that can be called from a storage device, return to the caller that keep its name
     */
    public abstract static class StorageLocation implements Parcelable {

        @Override
        public boolean equals(Object obj) {
            // Equality rests only on hashCode(), so two locations with colliding hashes count as
            // equal. This includes locations of different classes. The cache in Backend depends on
            // this, so hashCode() must identify a location uniquely.
            return obj == this || (obj != null && hashCode() == obj.hashCode());
        }

        public abstract int hashCode();

        /**
         * The name of this storage location, if opened from root of StorageDevice
         * @return The name
         */
        public abstract String getLocationName();

        /**
         * Returns the full name including the device name.
         * @return full name string, devicename:folder
          */
        public String getFullName(){
            // Example: a device named "SD" with location "DCIM" gives "SD:DCIM".
            return getStorageDevice().getName() + ":" + getLocationName();
        }

        public abstract StorageLocation getParent();

        public abstract StorageDevice getStorageDevice();

        //Returns an instance of a LocationLoader, provide regular load from this storage location
        protected abstract LocationLoader createLocationLoader(Context context);

        /**
         * Starts loading the items that are available from this storage location, and stores
         * them to a list. Asynchron!
         * @param listener A listener that can be used to get notified whenever new items are loaded
         */
        public void load(Context context, LocationLoader.LoaderCallbacks listener){
            // The loader cache belongs to the singleton backend of this device's type, so equal
            // locations share one loader across callers.
            Backend backend = getInstance(getStorageDevice().getBackendType());
            Map<StorageLocation, LocationLoader> loaderMap = backend.mLoaderCache;
            final LocationLoader loader = loaderMap.get(this);
            // This check and the put below are separate calls on the synchronized map, not one
            // atomic step. Two threads loading the same new location at once could each create a
            // loader.
            if (loader == null){
                final LocationLoader newLoader = createLocationLoader(context);
                loaderMap.put(this, newLoader);
                // The listener is registered before startLoading() so an early completion is not
                // missed.
                newLoader.registerListener(listener);
                newLoader.startLoading();
            } else {
                loader.registerListener(listener);
                // A cached loader may already be finished, so its current state is re-reported on
                // a new thread. This lets the listener receive its callback without blocking the
                // caller.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loader.reportNowIfValid();
                    }
                }).start();
            }


        }

        private enum LoadResult {
            WAITING,
            LOADED,
            ERROR,
            TIMEOUT
        }

        /**
         * Loads the items to a list from this instance of a StorageLocation
         * @return The list with all StorageItems in this location
         */
        public ArrayList<StorageItem> loadBlocking(Context context) throws BackendException {
            // The AtomicReference serves both as the result holder and as the monitor. All reads
            // and writes that matter happen inside synchronized(lock).
            final AtomicReference<LoadResult> lock = new AtomicReference<>(LoadResult.WAITING);
            final ArrayList<StorageItem> loadedFiles = new ArrayList<>();
            load(context, new LocationLoader.LoaderCallbacks() {

                @Override
                public void onLoadedLocation(final LocationLoader loader) {
                    synchronized (lock){
                        // Only the first outcome counts. Results arriving after a timeout or error
                        // are dropped, and loadedFiles is not touched once the waiting thread may
                        // be returning.
                        if (lock.get() == LoadResult.WAITING) {
                            loadedFiles.addAll(loader.getStorageItemList());
                            lock.set(LoadResult.LOADED);
                        } //else already timeout, discard!
                        // notifyAll runs even when the state did not change, so a waiting thread
                        // always re-checks.
                        lock.notifyAll();
                    }
                }

                @Override
                public void onUpdatedStorageItem(StorageItem item) {
                    //can be ignored here
                }

                @Override
                public void onAddedStorageItem(StorageItem item) {
                    //can be ignored here
                }

                @Override
                public void onDeletedStorageItem(StorageItem item) {
                    //can be ignored here
                }

                @Override
                public void onLoadingError(StorageLocation location, String message, Exception e) {
                    synchronized (lock) {
                        if (lock.get() == LoadResult.WAITING) {
                            // An error after a successful load leaves LOADED in place.
                            lock.set(LoadResult.ERROR);
                        }
                        lock.notifyAll();
                    }
                }
            });
            synchronized (lock){
                long start = System.currentTimeMillis();
                long timeout = 10000; //TODO: make configurable
                // This loop also guards against spurious wakeups and interrupts. The deadline is
                // fixed at start + 10000 ms, so total waiting stays about 10 s however often the
                // thread wakes.
                while (lock.get() == LoadResult.WAITING && (System.currentTimeMillis() - start) < timeout){
                    //not done, wait for results (if not failed!)
                    try {
                        // Remaining time is clamped to at least 1 ms, because wait(0) would wait
                        // forever once the deadline has passed.
                        lock.wait(Math.max(1, start + timeout - (System.currentTimeMillis())));
                    } catch (InterruptedException e) {
                        //whatever, just go on and check again
                    }
                }
                // Marking TIMEOUT while still holding the lock makes any later callback see a
                // non-WAITING state and discard its data.
                if (lock.get() == LoadResult.WAITING) lock.set(LoadResult.TIMEOUT);

            }
            switch (lock.get()) {
                case TIMEOUT:
                    throw new BackendException(context.getString(R.string.error_loading_timeout));
                case LOADED:
                    return loadedFiles; //return the list here
                default:
                    // Covers ERROR. WAITING cannot reach this point.
                    throw new BackendException(context.getString(R.string.error_loading));
            }
        }

        /**
         * Checks if this storagelocation on the device exists and is accessible! Needed to verify a path.
         * @return is it a valid path on the device?
         */
        public abstract boolean isExistingBlocking(Context context) throws BackendException;

        /**
         * Returns a comparator for StorageItems (if available), nulls otherwise
         * @return
         */
        public abstract Comparator<StorageItem> getItemComparator();

        /**
         * Will open a file and store it to this StorageLocation, deleting it here!
         * @param context Context for the backend
         * @param file The file that exists and we want to store here
         * @param newName The name of the file
         * @return the newly created storageItem
         */
        public StorageItem storeAndDeleteFile(Context context, File file, String newName) throws BackendException {
            throw new BackendException("File writing not supported!");
        }

        /**
         * Tries to find a item by its filename in this StorageLocation
         * @param name
         * @return The item or null if not found...
         */
        public StorageItem findItemBlocking(String name) throws BackendException {
            throw new BackendException("FindItem() check not supported!");
        }

        /**
         * Creates a sub location of this location (new directory),this is not supported by all devices!
         * @param context Context for the backend
         * @param name The name of the folder
         * @return a storagelocation handle that can be stored or used for retrival again
         */
        public StorageLocation createSubLocation(Context context, String name) throws BackendException {
            throw new BackendException("Folder creation not supported!");
        }
    }

    /**
     * An abstract class for a storage device unit
     */
    public abstract static class StorageDevice implements Parcelable {

        /**
         * Closes the device
         */
        public void close(){

        }

        public boolean needsClosing(){
            return false;
        }

        public interface StorageDeviceListener {
            void onDeviceError(StorageDevice device, String message, Exception e);
        }

        public StorageDeviceListener mDeviceListener = null;

        /**
         * Sets a listener for a StorageDevice that informs about errors. Can only be one due
         * to the architecture.
         * @param listener The listener to be added
         */
        public void registerListener(StorageDeviceListener listener){
            // Replaces any previous listener. Only one can be set at a time.
            mDeviceListener = listener;
        }

        /**
         * Removes the listener
         */
        public void deRegisterListener(){
            mDeviceListener = null;
        }


        public abstract String getName();

        public enum ACCESS {READ, WRITE};

        @Override
        public boolean equals(Object obj) {
            // Same hashCode-only equality as StorageLocation. Subclasses must give each device a
            // distinct hash.
            return obj == this || (obj != null && hashCode() == obj.hashCode());
        }

        @Override
        public abstract int hashCode();

        public abstract Backend.Type getBackendType();

        /**
         * Verifies if this device has permission to be accessed in the locations mode
         * @param activity The current activity needed for some backends
         * @param access the access mode READ or write
         * @return Has access?
         */
        public boolean hasPermission(Activity activity, ACCESS access){
            // The default is no permission. Backends that grant access override this.
            return false;
        }


        /**
         * Returns the number of bytes available on this device if known, Long.MAX_VALUE if not known
         * @return
         */
        public abstract long getAvailableSpace();

        public enum CAPABILITY {NOT_CAPABLE, NEED_PERMISSION, CAPABLE}

        /**
         * Tests if the device is able to store a file there without needing any permissions
         * @return The capability of the device to use storeAndDeleteFile() directly with no UI
         * from the library itself
         */
        public CAPABILITY isStoreFileCapable(){
            return CAPABILITY.NOT_CAPABLE;
        }

        /**
         * Returns the storage location to the root!
         * @return
         */
        public abstract StorageLocation getDefaultLocation();

        /**
         * Tests if the device is able to create sublocation, without needing any permission
         * @return the capability of the device to use createSubLocation() directly, needs permission otherwise
         */
        public CAPABILITY isCreateSubLocationCapable(){
            return CAPABILITY.NOT_CAPABLE;
        }

        /**
         * Any Backend might need a callback to onRequestPermissionsResult()
         * @param activity The activity that is calling it
         * @param requestCode The requestCode of the callback
         * @param permissions The permissions that were requested?
         * @param grantResults The rseults of the permissions
         */
        protected boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
            return false;
        }

        /**
         * Any Backend might need a callback to onActivityResult()
         * @param activity The activity that is currently targeted for loading
         * @param requestCode The requestCode that was provided by a startActivityForResult?()
         * @param resultCode the resultCode
         * @param data the data from android
         * @return did it consume the call?
         */
        protected boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
            return false;
        }

        private enum PermissionResult {WAITING, GRANTED, DENIED, TIMEOUT};

        public interface StorageDevicePermissionListener {
            void onPermissionResult(StorageDevice device, StorageDevice.ACCESS access,  boolean permitted);
        }

        /**
         * Non-blocking check for permission, returns response in a callback
         * @param access The type of access requested (read or write)
         */
        public void getPermission(Activity activity, final ACCESS access, final StorageDevicePermissionListener listener){
            //this is the default implementation, store listeners? -> would be multitude of listeners
            //TODO: There is need for an interface to propagate the callback for onActivityResults or
            //onRequestPermissionResults, they include the PTP process for example
            listener.onPermissionResult(this, access, false);

        }

        /**
         * Blocking check for permission, returns response and blocks as long as it takes, CAREFUL
         * @param access
         * @return Is permitted?
         * @throws BackendException when there was an error and no result was possbile because interrupted or timeout
         */
        public boolean getPermissionBlocking(Activity activity, ACCESS access) throws BackendException {
            // A timeout of 0 means wait without limit.
            return getPermissionBlocking(activity, access, 0);
        }

        /**
         * Blocking check for permission, waits as long as it takes, or for timeout ms, the results of the call
         * @param access The type of access requested (read or write)
         * @param timeout Milliseconds until this call needs to be finished, 0 waits without limit
         * @return if the permission was granted
         * @throws BackendException when there was an error and no result was possbile because interrupted or timeout
         */
        public boolean getPermissionBlocking(final Activity activity, final ACCESS access, int timeout) throws BackendException {
            final AtomicReference<PermissionResult> lock = new AtomicReference<>(PermissionResult.WAITING);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    getPermission(activity, access, new StorageDevicePermissionListener() {
                        @Override
                        public void onPermissionResult(StorageDevice device, ACCESS access, boolean permitted) {
                            synchronized (lock){
                                // The first result wins. A result arriving after TIMEOUT is
                                // ignored.
                                if (lock.get() == PermissionResult.WAITING) {
                                    lock.set(permitted ? PermissionResult.GRANTED : PermissionResult.DENIED);
                                } //else timeout or some other failure already was set
                                lock.notifyAll();
                            }
                        }
                    });
                }
            });
            synchronized (lock){
                long start = System.currentTimeMillis();
                // timeout == 0 disables the deadline check, so only a result ends the loop.
                while (lock.get() == PermissionResult.WAITING && (timeout == 0 || (System.currentTimeMillis() - start) < timeout)){
                    //not done, wait for results (if not failed!)
                    try {
                        // With timeout 0 the computed remaining time is negative, so this becomes
                        // wait(1) and polls every millisecond until a result arrives.
                        lock.wait(Math.max(1, start + timeout - (System.currentTimeMillis())));
                    } catch (InterruptedException e) {
                        //whatever, just go on and check again
                    }
                }
                if (lock.get() == PermissionResult.WAITING) lock.set(PermissionResult.TIMEOUT);

            }
            switch (lock.get()) {
                case GRANTED:
                    return true;
                case DENIED:
                    return false;
                default:
                    // Reached only for TIMEOUT. It reuses the loading-timeout message.
                    throw new BackendException(activity.getString(R.string.error_loading_timeout));
            }
        }
    }
    private static final List<Type> mSupportedBackends = new ArrayList<>();

    static {
        // From Android N (API 24) the primary file backend is paired with the StorageVolume
        // backend. Older versions use the FileBackend that covers all storage. PTP is present
        // either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ){
            mSupportedBackends.add(Type.FILE_PRIMARY);
            mSupportedBackends.add(Type.STORAGEVOLUME);
            mSupportedBackends.add(Type.PTP);
        } else {
            mSupportedBackends.add(Type.FILE_ALL);
            mSupportedBackends.add(Type.PTP);
        }
    }
    /**
     * The file picker is able to make use of different backends, they are determined by this type.
     */
    public enum Type {
        DUMMY,
        FILE_PRIMARY,
        FILE_ALL,
        STORAGEVOLUME,
        PTP};


    private static Map<Type, Backend> mBackendInstances = new HashMap<>();

    private Type mType;
    public Type getType(){
        return mType;
    }

    /**
     * Lazily creates one instance per Type and caches it. The HashMap is not synchronized, so
     * concurrent first calls may create duplicates.
     */
    public static Backend getInstance(Type type){
        Backend result;
        if (mBackendInstances.containsKey(type)){
            result = mBackendInstances.get(type);
        } else {
            switch (type){
                case FILE_ALL:
                    result = new FileBackend(true);
                    break;
                case FILE_PRIMARY:
                    result = new FileBackend(false);
                    break;
                case STORAGEVOLUME:
                    result = new StorageVolumeBackend();
                    break;
                case PTP: result = new PtpBackend() ; break;
                case DUMMY:
                // Any type without its own case falls back to DummyBackend.
                default: result = new DummyBackend();
            }
            // mType is assigned after construction, so a backend constructor must not rely on
            // getType().
            result.mType = type; //XXX: hacky way, constructor should set this...
            mBackendInstances.put(type, result);
        }
        return result;
    }

    public static class BackendException extends Exception {

        public BackendException(String error) {
            super(error);
        }

        public BackendException(String error, Throwable cause) {
            super(error, cause);
        }
    }

    public static void copyFile(File src, File dst) throws Exception {
        FileInputStream fromFile = null;
        FileOutputStream toFile = null;
        try {
            fromFile = new FileInputStream(src);
            toFile = new FileOutputStream(dst);
            FileChannel fromChannel = fromFile.getChannel();
            long finalSize = fromChannel.size();
            // A single transferTo may copy fewer bytes than asked. A short copy is reported as an
            // error instead of being retried.
            long bytesCopied = fromChannel.transferTo(0, finalSize, toFile.getChannel());
            if (bytesCopied != finalSize) throw new Exception("File only partially written");
        } finally {
            // Both streams are closed in finally even after a failure. If closing the input
            // throws, the output is left unclosed.
            if (fromFile != null)
                fromFile.close();
            if (toFile != null)
                toFile.close();
        }

    }

}
