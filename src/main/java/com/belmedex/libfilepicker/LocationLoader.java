package com.belmedex.libfilepicker;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loader for a single location.
 */

public abstract class LocationLoader extends AsyncTaskLoader<List<Backend.StorageItem>> {
    /**
     * Listeners may be added or removed from other threads, also while the call* methods iterate,
     * so each iteration runs over a snapshot of the set.
     */
    protected Set<LoaderCallbacks> mLoaderListeners = new CopyOnWriteArraySet<LoaderCallbacks>();
    protected Backend.StorageLocation mLoadLocation;
    protected List<Backend.StorageItem> mStorageItemList;

    public Backend.StorageLocation getLoadLocation() {
        return mLoadLocation;
    }

    public List<Backend.StorageItem> getStorageItemList() {
        return mStorageItemList;
    }


    public LocationLoader(Context context, Backend.StorageLocation location) {
        super(context);
        mLoadLocation = location;
    }

    public void registerListener(LoaderCallbacks listener) {
        mLoaderListeners.add(listener);
    }

    public void deRegisterListener(LoaderCallbacks listener) {
        mLoaderListeners.remove(listener);
    }

    public void deRegisterListener() {
        mLoaderListeners.clear();
    }

    /**
     * Thumbnail results go to every listener registered at the time of the call.
     */
    public void loadThumbnail(Backend.StorageItem item) {
        item.loadThumbnail(mLoaderListeners);
    }

    /**
     * Null means no load has finished since creation or the last reset, so nothing is reported
     * until a list exists.
     */
    protected void reportNowIfValid() {
        if (mStorageItemList != null) {
            callOnLoadedLocation();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Clearing the list makes reportNowIfValid stay silent until the next load delivers a
        // result.
        mStorageItemList = null;
    }

    protected void callOnLoadedLocation() {
        for (LoaderCallbacks listener : mLoaderListeners) {
            listener.onLoadedLocation(this);
        }
    }

    protected void callOnUpdatedStorageItem(Backend.StorageItem storageItem) {
        for (LoaderCallbacks listener : mLoaderListeners) {
            listener.onUpdatedStorageItem(storageItem);
        }
    }

    protected void callOnAddedStorageItem(Backend.StorageItem storageItem) {
        for (LoaderCallbacks listener : mLoaderListeners) {
            listener.onAddedStorageItem(storageItem);
        }
    }

    protected void callOnDeletedStorageItem(Backend.StorageItem storageItem) {
        for (LoaderCallbacks listener : mLoaderListeners) {
            listener.onDeletedStorageItem(storageItem);
        }
    }

    protected void callOnLoadingError(String msg, Exception exception) {
        // The backend's cached copy of this location is invalidated before listeners hear of the
        // error, so a retry from a callback does not get the stale entry. Invalidating deregisters
        // the listeners, so they are taken first.
        Set<LoaderCallbacks> listeners = new HashSet<>(mLoaderListeners);
        Backend.getInstance(mLoadLocation.getStorageDevice().getBackendType()).invalidateLocationCache(mLoadLocation);
        for (LoaderCallbacks listener : listeners) {
            listener.onLoadingError(mLoadLocation, msg, exception);
        }
    }

    public interface LoaderCallbacks {
        void onLoadedLocation(LocationLoader loader);
        void onUpdatedStorageItem(Backend.StorageItem storageItem);
        void onAddedStorageItem(Backend.StorageItem storageItem);
        void onDeletedStorageItem(Backend.StorageItem storageItem);
        void onLoadingError(Backend.StorageLocation location, String msg, Exception exception);
    }
}
