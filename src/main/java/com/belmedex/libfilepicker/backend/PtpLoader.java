package com.belmedex.libfilepicker.backend;

import android.content.Context;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.LocationLoader;
import com.belmedex.libptp.PtpDataType;
import com.belmedex.libptp.PtpExceptions;
import com.belmedex.libptp.PtpSession;
import com.belmedex.libptp.PtpTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a CameraLocation in three passes: handles, then object info, then thumbnails, with the UI
 * updated after each step.
 */
public class PtpLoader extends LocationLoader {
    protected PtpLoader(Context ctx, PtpBackend.CameraLocation loc) {
        super(ctx, loc);
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // A load is only forced when nothing is loaded yet or the content changed; otherwise the
        // cached list is delivered again.
        if ((null == mStorageItemList) || takeContentChanged()) {
            forceLoad();
        }
    }

    @Override
    public List<Backend.StorageItem> loadInBackground() {
        // if the background indexing is interrupted, we have no result! avoid premature rendering
        List<Backend.StorageItem> ret;
        // Clearing the list first keeps a cancelled or failed load from leaving an older list to
        // be shown as current.
        mStorageItemList = null;

        PtpBackend backend = (PtpBackend) Backend.getInstance(Backend.Type.PTP);
        PtpSession session = backend.getSession((PtpBackend.CameraStorageDevice) mLoadLocation.getStorageDevice());
        // Either a closed device or a dropped connection is reported as a loading error, with null
        // as the result.
        if (null == session || !session.getConnection().isConnected()) {
            callOnLoadingError("PTP Connection not present or not connected!", new Backend.BackendException(""));
            return null;
        }

        try {
            PtpBackend.CameraLocation loc = (PtpBackend.CameraLocation) mLoadLocation;
            PtpDataType.ObjectHandle[] oh = session.getObjectHandles(((PtpBackend.CameraStorageDevice) loc.getStorageDevice()).getStorageId(),
                    loc.getObjectHandle());

            // +1 for the combined entry at the root
            ret = new ArrayList<>(oh.length + 1);
            // Only the root, handle -1, gets the combined "All files" entry at the top.
            if (loc.getObjectHandle().mValue == -1L) {
                ret.add(loc.getCombinedDirEntry());
            }
            for (PtpDataType.ObjectHandle handle : oh) {
                ret.add(new PtpBackend.CameraItem(loc, handle));
            }

            // step 1: update GUI with list of items -> user has list of filenames
            mStorageItemList = ret;
            reportNowIfValid();

            // step 2: add info data -> no thumbs yet! -> user has file size, date

            for (Backend.StorageItem item : mStorageItemList) {
                // stop if the load was cancelled
                if (isLoadInBackgroundCanceled()) {
                    // Cancelling returns the partly filled list; items not reached keep type TBD.
                    return mStorageItemList;
                }
                // Items with known types are skipped, which includes the combined entry that
                // already has type DIR.
                if (item.getType() != Backend.StorageItem.ItemType.TBD) {
                    // this is already loaded
                    continue;
                }

                // refresh the "soft" object information: size, date, precise format
                try {
                    PtpDataType.ObjectInfoDataSet info = session.getObjectInfo(((PtpBackend.CameraItem) item).getObjectHandle());
                    ((PtpBackend.CameraItem) item).addObjectData(info);
                } catch (PtpExceptions.OperationFailed e) {
                    // can be normal error as not every item is a "real" object
                    continue;
                }
                // Items whose info failed get no update, so they stay TBD.
                callOnUpdatedStorageItem(item);
            }

            for (Backend.StorageItem item : mStorageItemList) {
                // if interrupted by a new load: leave the loop and return the list
                if (isLoadInBackgroundCanceled()) {
                    return mStorageItemList;
                }
                // Only image and raw items get thumbnails; directories, other files and unknown
                // items are skipped.
                if ((item.getType() != Backend.StorageItem.ItemType.IMAGE) && (item.getType() != Backend.StorageItem.ItemType.RAW)) {
                    continue;
                }

                // load the thumbnail
                try {
                    ((PtpBackend.CameraItem) item).setThumbLoaded(true);
                    // The flag is set before the request, so an item whose thumb failed is still
                    // marked as loaded and is not retried on its own.
                    byte[] thumb = session.getThumb(((PtpBackend.CameraItem) item).getObjectHandle());
                    ((PtpBackend.CameraItem) item).addThumbnail(thumb);
                } catch (PtpExceptions.OperationFailed e) {
                    // can be normal error as not every item is a "real" object; the row is still
                    // updated so it shows its placeholder
                }
                callOnUpdatedStorageItem(item);
            }
        } catch (PtpTransport.TransportError | PtpExceptions.PtpProtocolViolation
                | PtpExceptions.OperationFailed e) {
            String err;
            if (e instanceof PtpTransport.TransportIOError) {
                err = "Network connection error";
            } else if ((e instanceof PtpExceptions.PtpProtocolViolation)
                    || (e instanceof PtpTransport.TransportDataError)) {
                err = "Unexpected/invalid camera response";
            } else if ((e instanceof PtpExceptions.OperationFailed)
                    || (e instanceof PtpTransport.TransportOperationFailed)) {
                err = "Camera reported an error";
            } else {
                err = "Unknown error!";
            }
            callOnLoadingError(err, e);
            // On a transport or protocol error the result is null, never the partial list.
            mStorageItemList = null;
        }
        return mStorageItemList;
    }
}
