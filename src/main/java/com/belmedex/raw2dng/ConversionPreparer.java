/*
 * Checks the source and output storage in the background before a conversion, then starts
 * ConverterService with the items, the output location and the parameters. onPreExecute and
 * onPostExecute send ACTION_CONVERSIONPREP locally with true and then false, so listeners can show
 * that preparation is running. doInBackground may block on permission requests and shows each
 * problem as a toast via publishProgress. A source that can't be written only turns off deleting
 * RAW files, while any output problem returns false, so no service is started.
 */
package com.belmedex.raw2dng;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.TransactionTooLargeException;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.backend.FileBackend;

import java.util.ArrayList;
import java.util.List;

public class ConversionPreparer extends AsyncTask<Void, String, Boolean>
{
    public static final String ACTION_CONVERSIONPREP = "ACTION_CONVERSIONPREP";
    public static final String DATA_CONVERSIONPREP = "DATA_CONVERSIONPREP";

    /**
     * Items, locations, action and parameters are fixed in the constructor and read from the
     * worker thread.
     */
    private final ArrayList<Backend.StorageItem> mItemsToConvert;
    private final Backend.StorageLocation mOutputLocation;
    private final Backend.StorageLocation mSourceLocation;
    private final ConverterService.Action mAction;
    private final ConverterService.Parameters mConverterParams;
    private final MainActivity mMainActivity;

    @Override
    public void onPreExecute()
    {
        LocalBroadcastManager.getInstance(mMainActivity).sendBroadcast(new Intent(ACTION_CONVERSIONPREP).putExtra(DATA_CONVERSIONPREP, true));
    }

    @Override
    protected Boolean doInBackground(Void... nothing)
    {
        // inform user if source/output location does not exist/insufficient access
        if (mConverterParams.mDeleteRaw && mSourceLocation.getStorageDevice().isStoreFileCapable() == Backend.StorageDevice.CAPABILITY.NOT_CAPABLE)
        {
            publishProgress(errorMessage(R.string.source_device_not_writable, mSourceLocation.getStorageDevice()));
            mConverterParams.mDeleteRaw = false;
        }
        else if (mConverterParams.mDeleteRaw && !mSourceLocation.getStorageDevice().hasPermission(mMainActivity, Backend.StorageDevice.ACCESS.WRITE))
        {
            boolean permissionGranted = false;
            // Blocks this worker thread until the permission request completes; a BackendException
            // counts as a denial.
            try { permissionGranted = mSourceLocation.getStorageDevice().getPermissionBlocking(mMainActivity, Backend.StorageDevice.ACCESS.WRITE); }
                catch (Backend.BackendException e) {}
            if (!permissionGranted)
            {
                publishProgress(errorMessage(R.string.source_device_no_permission, mSourceLocation.getStorageDevice()));
                mConverterParams.mDeleteRaw = false;
            }
        }

        // Output is checked in order: able to store files, existing, then write permission. The
        // first failure ends the task with false.
        if (mOutputLocation.getStorageDevice().isStoreFileCapable() == Backend.StorageDevice.CAPABILITY.NOT_CAPABLE)
        {
            // special treatment for external file storage which was not writable before Android 7
            if (mOutputLocation.getStorageDevice().getBackendType() == Backend.Type.FILE_ALL &&
                    !((FileBackend.FileStorageDevice)mOutputLocation.getStorageDevice()).isPrimaryDrive())
            {
                publishProgress("Writing to non-internal file storage requires Android 7+. Sorry.");
                return false;
            }

            publishProgress(errorMessage(R.string.output_device_not_writable, mOutputLocation.getStorageDevice()));
            return false;
        }
        else
        {
            boolean outputLocationExists = false;
            // A BackendException counts as a missing output location.
            try { outputLocationExists = mOutputLocation.isExistingBlocking(mMainActivity); }
                catch (Backend.BackendException e) {}
            if (!outputLocationExists)
            {
                publishProgress(mMainActivity.getString(R.string.output_location_not_existing) + " (" + mOutputLocation.getFullName() + ")");
                return false;
            }
        }

        // request output device permission if necessary
        if (!mOutputLocation.getStorageDevice().hasPermission(mMainActivity, Backend.StorageDevice.ACCESS.WRITE))
        {
            boolean permissionGranted = false;
            try { permissionGranted = mOutputLocation.getStorageDevice().getPermissionBlocking(mMainActivity, Backend.StorageDevice.ACCESS.WRITE); }
                catch (Backend.BackendException e) {}
            if (!permissionGranted)
            {
                publishProgress(errorMessage(R.string.output_device_no_permission, mOutputLocation.getStorageDevice()));
                return false;
            }
        }

        return true;
    }

    /**
     * Formats a message as the resource text followed by the device name in parentheses.
     */
    private String errorMessage(@StringRes int messageId, Backend.StorageDevice storageDevice)
    {
         return mMainActivity.getString(messageId) + " (" +
                 storageDevice.getName() + ")";
    }

    @Override
    protected void onProgressUpdate(String... messages)
    {
        // Each publishProgress call here passes a single message, so only the first is shown.
        Toast.makeText(mMainActivity, messages[0], Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Sent before the success check, so listeners leave the preparing state on failure too.
        LocalBroadcastManager.getInstance(mMainActivity).sendBroadcast(new Intent(ACTION_CONVERSIONPREP).putExtra(DATA_CONVERSIONPREP, false));

        if (!success)
            return;

        Intent intent = new Intent(mMainActivity, ConverterService.class);
        intent.setAction(mAction.name());
        // The whole item list goes into the intent; a large selection can exceed the binder
        // transaction limit, which is caught below.
        intent.putParcelableArrayListExtra(ConverterService.DATA_FILEOBJECTS, mItemsToConvert);
        intent.putExtra(ConverterService.DATA_OUTPUTLOCATION, mOutputLocation);
        intent.putExtra(ConverterService.DATA_CONVERTERPARAMS, mConverterParams);

        try
        {
            mMainActivity.startService(intent);
        }
        catch (RuntimeException e)
        {
            // Only an oversized transaction is reported to the user; any other RuntimeException is
            // rethrown.
            if (e.getCause() instanceof TransactionTooLargeException)
            {
                publishProgress("Too many files selected for conversion - try again with less files.");
            }
            else throw e;
        }
    }

    public ConversionPreparer(MainActivity parentActivity, ConverterService.Action action,
                              ConverterService.Parameters params, List<Backend.StorageItem> itemsToConvert,
                              Backend.StorageLocation sourceLocation)
    {
        mMainActivity = parentActivity;
        mAction = action;
        // The task works on its own Parameters object, because doInBackground may clear
        // mDeleteRaw.
        mConverterParams = new ConverterService.Parameters(params);
        mItemsToConvert = new ArrayList<>(itemsToConvert);
        mSourceLocation = sourceLocation;
        // Without an output location in the parameters, files are written next to the source.
        mOutputLocation = params.mOutLocation == null ? mSourceLocation : params.mOutLocation;
    }
}
