/*
 * Runs queued raw-image jobs on an IntentService worker thread. Each intent names an Action, a
 * list of storage items, an output location and Parameters. onHandleIntent flattens selected
 * directories one level, converts each file with native routines (or copies it) into a cache temp
 * file, and stores that file in the target under a free or overwritten name. Progress goes to an
 * ongoing foreground notification and to local broadcasts, and per-item errors collect in mErrors
 * until onFinished posts a separate result notification. onCreate must load the native libraries
 * and register the progress callback before any intent is handled, and an abort broadcast sets a
 * volatile flag that is checked between files.
 */
package com.belmedex.raw2dng;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmedex.libfilepicker.Backend;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Each intent handled here is one whole batch. IntentService delivers queued intents one at a time
 * to a single worker thread, so batches never overlap, while onCreate, onDestroy and the abort
 * receiver run on the main thread.
 */
public class ConverterService extends IntentService
{
    /**
     * The constant names double as intent action strings, because onHandleIntent resolves the job
     * with Action.valueOf(intent.getAction()). Renaming a constant therefore breaks callers that
     * send the old string, and an unknown or null action ends the run through the parameter
     * failure path.
     */
    @SuppressWarnings("unused")
    public enum Action
    {
        ACTION_COPY,
        ACTION_CONVERT_DNG,
        ACTION_CONVERT_TIFF,
        ACTION_CONVERT_JPEG
    }


    // sends broadcast with below intent action and data to inform about a change in the conversion status
    public static final String ACTION_CONVERSIONSTATUS = "ACTION_CONVERSIONSTATUS";
    public static final String DATA_CONVERSIONSTATUS = "DATA_CONVERSIONSTATUS"; // isConverting
    public static final String DATA_CONVERSIONACTION = "DATA_CONVERSIONACTION"; // the action currently converting
    public static final String DATA_STORAGEITEM = "DATA_STORAGEITEM"; // StorageItem that is converting
    public static final String DATA_FILENR = "DATA_FILENR"; // file-nr starting from 0
    public static final String DATA_TOCONVERT = "DATA_TOCONVERT"; // total number of files to convert

    // input params
    public static String DATA_CONVERTERPARAMS = "DATA_CONVERTERPARAMS"; // converter Parameters
    /**
     * Read back with getParcelableExtra. It must be a Backend.StorageLocation whose device can
     * store files, or the run fails before any file is touched.
     */
    public static String DATA_OUTPUTLOCATION = "DATA_OUTPUTLOCATION"; // output StorageLocation
    /**
     * Items may be files or directories. Files inside a selected directory are written to a
     * subfolder of the same name in the output location.
     */
    public static String DATA_FILEOBJECTS = "DATA_FILEOBJECTS"; //   list of FilePicker StorageItems

    // errors in EXTRA_ERROR_MESSAGES may be separated with "\n\n"

    private static boolean mIsRunning = false;
    /**
     * The same string is used for the receiver's IntentFilter in onCreate and for the broadcast
     * PendingIntent attached to the notification's Abort button.
     */
    private static String ACTION_ABORT_CONVERSION = "ACTION_ABORT_CONVERSION";

    /**
     * Created fresh at the start of each onHandleIntent run after the parameters are validated.
     * Every addError overload ends up appending to this list, so they may only be called during a
     * run.
     */
    private ArrayList<String> mErrors;
    /**
     * Volatile because the abort receiver writes it on the main thread while the conversion loop
     * reads it on the worker thread.
     */
    private volatile boolean mAborted = false;

    private void addError(int errMsgId)
    {
        addError(this.getString(errMsgId));
    }

    private void addError(String error)
    {
        mErrors.add(error);
    }

    private void addError(Backend.StorageItem item, int errMsgId)
    {
        addError(item, this.getString(errMsgId));
    }

    private void addError(Backend.StorageItem item, String errMsg)
    {
        addError(item, errMsg, null);
    }

    private void addError(Backend.StorageItem item, int errMsgId, String errMsg)
    {
        addError(item, this.getString(errMsgId), errMsg);
    }

    private void addError(Backend.StorageItem item, String errMsg, String detail)
    {
        // Formats an entry as the quoted item name, the message, then the detail, for example
        // "IMG_1.CR2": Conversion failed: bad header. The name part is omitted when item is null,
        // and the detail part when detail is null.
        mErrors.add( (item != null ? "\"" + item.getName() + "\": " : "") + errMsg + (detail != null ? (": " + detail) : ""));
    }

    public ConverterService()
    {
        super("ConverterService");
    }

    /**
     * Static, so the UI can ask whether a batch is running without a service instance. It is
     * written only through setAndPublishRunning, which also broadcasts the change.
     */
    public static boolean isRunning()
    {
        return mIsRunning;
    }

    private void setAndPublishRunning(boolean isRunning)
    {
        mIsRunning = isRunning;
        // Only DATA_CONVERSIONSTATUS is attached here. Per-file broadcasts from publishNextItem
        // use the same action but carry the item extras instead.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CONVERSIONSTATUS).putExtra(DATA_CONVERSIONSTATUS, isRunning));
    }

    private void publishNextItem(Action action, Backend.StorageItem item, int fileNr, int totalToConvert)
    {
        // The builder is created only in onHandleIntent, so progress published before the first
        // run, for example by a native callback, is dropped rather than posted.
        if(mProgressNotificationBuilder == null)
            return;

        String title;

        if (action == Action.ACTION_CONVERT_JPEG)
            title = getString(R.string.notification_status_title_convert_JPEG);
        else if (action == Action.ACTION_CONVERT_TIFF)
            title = getString(R.string.notification_status_title_convert_TIFF);
        else if (action == Action.ACTION_COPY)
            title = getString(R.string.notification_status_title_copy);
        else
            title = getString(R.string.notification_status_title_convert_DNG);

        // fileNr is zero-based, so it is shown plus one, and the counter is left out for
        // single-file runs. With fileNr 2 of 5 files the title reads "<title> (3/5): IMG_3.CR2".
        String msg = totalToConvert > 1 ? title + " (" + (fileNr + 1) + "/" + totalToConvert + ")" : title;

        msg += ": " + item.getName();

        // Clears the previous file's progress text so a stale percentage is not shown under the
        // new title.
        mProgressNotificationBuilder
                .setContentTitle(msg)
                .setContentText(null);

        mNotificationManager.notify(NOTIFICATION_ID_PROGRESS, mProgressNotificationBuilder.build());

        Intent intent = new Intent(ACTION_CONVERSIONSTATUS);
        intent.putExtra(DATA_CONVERSIONACTION, action);
        intent.putExtra(DATA_STORAGEITEM, item);
        intent.putExtra(DATA_FILENR, fileNr);
        intent.putExtra(DATA_TOCONVERT, totalToConvert);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private static String NOTIFICATION_CHANNEL = "com.belmedex.raw2dng.ConverterService";
    /**
     * The progress and result notifications use different IDs. Because of this, the result
     * survives stopForeground and the cancel in onDestroy, and a later run's progress does not
     * overwrite the earlier result.
     */
    private static int NOTIFICATION_ID_PROGRESS = 16020147;
    private static int NOTIFICATION_ID_RESULT = 16020148;

    /**
     * Public and named to match the string passed to registerListener in onCreate. The native side
     * receives that method name for reporting progress, so renaming or changing the signature must
     * be done on both sides.
     */
    public void publishProgressMessage(String msg)
    {
        if(mProgressNotificationBuilder == null)
            return;
        mNotificationManager.notify(NOTIFICATION_ID_PROGRESS, mProgressNotificationBuilder.setContentText(msg).build());
    }

    private NotificationManager mNotificationManager;
    private BroadcastReceiver mBroadcastReceiver;

    // notifications
    private Notification.Builder mProgressNotificationBuilder;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Fetched before any step that can fail, because fail leads to onFinished, which posts
        // through this manager.
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);


        // create channel for Android >= Oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // IMPORTANCE_LOW keeps the frequent progress updates from sounding, and both the
            // progress and result notifications post to this one channel.
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    "Conversion status",
                    NotificationManager.IMPORTANCE_LOW);

            mNotificationManager.createNotificationChannel(channel);
        }


        try
        {
            // The JNI library that backs the native methods of this class is loaded last, after
            // the other libraries listed here. A failure posts a failure notification and returns
            // before the receiver is registered.
            System.loadLibrary("c++_shared");
            System.loadLibrary("exiv2");
            System.loadLibrary("raw2dng");
            System.loadLibrary("raw2dng-jni");
        }
        catch(Exception | UnsatisfiedLinkError ex)
        {
            fail(R.string.error_load_native_library);
            return;
        }

        try
        {
            // Passes the name of publishProgressMessage to the native side. If this throws,
            // onCreate returns with mBroadcastReceiver still null, which onDestroy relies on.
            registerListener("publishProgressMessage");
        }
        catch(Exception ex)
        {
            fail(R.string.failure_register_listener);
            return;
        }

        // aborting conversion via broadcast
        IntentFilter intentFilter = new IntentFilter(ACTION_ABORT_CONVERSION);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only raises the flag. The loop in onHandleIntent tests it before starting each file, so
        // the file in progress is always finished first.
        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                mAborted = true;
            }
        };
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // onCreate stops before registering when a library or the listener failed.
        if (mBroadcastReceiver != null)
        {
            deRegisterListener();
            unregisterReceiver(mBroadcastReceiver);
        }
        // Removes the ongoing progress notification if a run ended without reaching
        // stopForeground. The result notification has its own ID and stays.
        mNotificationManager.cancel(NOTIFICATION_ID_PROGRESS);
    }

    @Override
    protected void onHandleIntent(Intent intentMain)
    {
        // Announced before the intent is validated. Every return path below goes through fail or
        // onFinished, and both publish false again.
        setAndPublishRunning(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mProgressNotificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        else
            mProgressNotificationBuilder = new Notification.Builder(this);

        // Rebuilt for each run so the Abort action added for the previous batch does not carry
        // over. setOngoing keeps the user from swiping it away while files are processed.
        mProgressNotificationBuilder
                .setSmallIcon(R.drawable.multires_conversion_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.raw2dng_launcher))
                .setContentTitle("raw2dng")
                .setWhen(System.currentTimeMillis())
                .setOngoing(true) // cannot be deleted
                .setAutoCancel(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));

        // Makes the service foreground for the whole batch with the progress notification. It ends
        // at stopForeground(true) after the loop, or through the notification cancel in onDestroy.
        startForeground(NOTIFICATION_ID_PROGRESS, mProgressNotificationBuilder.build());

        Action action;

        ArrayList<Backend.StorageItem> toConvert;
        File dcpFile;
        Backend.StorageLocation outLocation;
        Parameters params;
        try
        {
            action = Action.valueOf(intentMain.getAction());
            toConvert = intentMain.getParcelableArrayListExtra(DATA_FILEOBJECTS);
            outLocation = intentMain.getParcelableExtra(DATA_OUTPUTLOCATION);
            params = intentMain.getParcelableExtra(DATA_CONVERTERPARAMS);

            // A missing extra is turned into an exception so that it shares the catch path with a
            // bad action string.
            if(toConvert == null || params == null || outLocation == null)
                throw new Exception();

        }
        catch(Exception ex)
        {
            fail(R.string.failure_intent_parameters_not_complete);
            return;
        }

        // Only a device reported as NOT_CAPABLE is rejected here. Any other capability value is
        // allowed to proceed to the per-file writes.
        if(outLocation.getStorageDevice().isStoreFileCapable() == Backend.StorageDevice.CAPABILITY.NOT_CAPABLE)
        {
            fail(R.string.failure_output_device_not_writable);
            return;
        }


        // The DCP profile is loaded once for the whole batch and released after the loop. A
        // profile that fails to load or does not exist as a local file aborts the run before any
        // raw is touched.
        if(params.mDcpItem != null)
        {
            try
            {
                dcpFile = params.mDcpItem.loadFileBlocking(getApplicationContext(), new Backend.StorageItem.LoadingProgressListener()
                {
                    @Override
                    public void onLoadProgress(float fPercentDone)
                    {
                        // fPercentDone is used as a fraction. For example, 0.425 becomes
                        // Math.round(42.5) = 43 and is shown as "(43%)".
                        publishProgressMessage(getString(R.string.notification_status_loading_dcp) + " (" + (Math.round(fPercentDone * 100.f)) + "%)");
                    }
                });
            }
            catch(Backend.BackendException e)
            {
                fail(R.string.failure_profile_does_not_exist);
                return;
            }

            if(!dcpFile.exists())
            {
                fail(R.string.failure_profile_does_not_exist);
                return;
            }
        }
        else
            dcpFile = null;



        // Errors collected from this point on feed the result notification. The earlier failures
        // report a single message through fail instead.
        mErrors = new ArrayList<>();

        publishProgressMessage(getString(R.string.notification_status_loading_dirs));

        // Each entry pairs a target subfolder name with a file. The key is null for files selected
        // directly and is the directory name for files found inside a selected directory.
        @SuppressWarnings("unchecked")
        ArrayList<Map.Entry<String,Backend.StorageItem>> toConvertWithTargetSubFolder = new ArrayList<>();

        // may contain some sub-dirs --> create new list of only files
        for(Backend.StorageItem selected : toConvert)
        {
            if(selected.getType() != Backend.StorageItem.ItemType.DIR)
            {
                toConvertWithTargetSubFolder.add(new AbstractMap.SimpleEntry<String,Backend.StorageItem>(null, selected));
                continue;
            }

            List<Backend.StorageItem> files;

            try
            {
                // Lists only the direct children of the selected directory. A directory that
                // cannot be listed is recorded as an error and skipped, and the run goes on.
                files = selected.toStorageLocation().loadBlocking(this);
            }
            catch(Backend.BackendException e)
            {
                addError(selected, e.getMessage());
                continue;
            }

            for(Backend.StorageItem file : files)
            {
                if(file.getType() == Backend.StorageItem.ItemType.DIR)
                {
                    // Only one directory level is expanded. Nested directories are reported and
                    // skipped, so their files are neither converted nor counted in the total.
                    addError(file, R.string.error_subdir_ignored);
                    continue;
                }

                toConvertWithTargetSubFolder.add(new AbstractMap.SimpleEntry<>(selected.getName(), file));
            }
        }

        // The abort action is only offered when more than one file is queued. mAborted is reset
        // for every run so an abort from an earlier run does not stop this one.
        mAborted = false;
        // A single file gets no Abort button. Both this check and the total passed to onFinished
        // use the flattened count, so a directory holding five files counts as five.
        if(toConvertWithTargetSubFolder.size() > 1)
        {
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 555, so the
            // button always targets the current receiver registration.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 555, new Intent(ACTION_ABORT_CONVERSION), PendingIntent.FLAG_CANCEL_CURRENT);

            mProgressNotificationBuilder.addAction(
                    new Notification.Action.Builder(R.mipmap.raw2dng_launcher, getString(R.string.notification_action_Abort), pendingIntent).build()
            );
            mNotificationManager.notify(NOTIFICATION_ID_PROGRESS, mProgressNotificationBuilder.build());

        }
        int converted = 0;
        Backend.StorageLocation effectiveTargetLocation;
        // The abort flag is tested only at the top of each pass. If a file fails, continue moves
        // straight on to the next file without counting it.
        for(int index = 0; index < toConvertWithTargetSubFolder.size() && !mAborted; ++index)
        {
            String targetDirForSubfolder = toConvertWithTargetSubFolder.get(index).getKey();
            Backend.StorageItem item = toConvertWithTargetSubFolder.get(index).getValue();

            // Reset on every pass, because a subfolder result must not leak into the next file
            // taken directly from the selection.
            effectiveTargetLocation = outLocation;

            publishNextItem(action, item, index, toConvertWithTargetSubFolder.size());

            if (targetDirForSubfolder != null)
            {
                try
                {
                    // Looks the subfolder up by name and uses it only if it is a directory. If it
                    // is missing and the device can create sub-locations, it is created. In any
                    // other case, such as a plain file with that name, the file goes to
                    // outLocation itself.
                    Backend.StorageItem subItem = outLocation.findItemBlocking(targetDirForSubfolder);

                    if (subItem != null && subItem.getType() == Backend.StorageItem.ItemType.DIR)
                        effectiveTargetLocation = subItem.toStorageLocation();
                    else if (subItem == null && outLocation.getStorageDevice().isCreateSubLocationCapable() != Backend.StorageDevice.CAPABILITY.NOT_CAPABLE)
                        effectiveTargetLocation = outLocation.createSubLocation(this, targetDirForSubfolder);
                }
                catch (Backend.BackendException e)
                {
                    addError(item, R.string.error_setting_target_location, e.getMessage());
                    continue;
                }
            }

            // estimate required space: 2 times raw file size if the original gets embedded, otherwise 1 time
            long requiredSpace = (params.mEmbedOriginal ? 2 : 1) * item.getSize();
            long availableSpace = effectiveTargetLocation.getStorageDevice().getAvailableSpace();
            if(availableSpace < requiredSpace)
            {
                addError(item, R.string.error_no_space);
                continue;
            }

            // load file into cache and recover cached file
            File rawFile;
            try
            {
                // Returns a local cached copy of the item. Every path after this point calls
                // item.releaseFile once, either in the temp-file catch or in the finally below.
                rawFile = item.loadFileBlocking(getApplicationContext(), new Backend.StorageItem.LoadingProgressListener()
                {
                    @Override
                    public void onLoadProgress(float fPercentDone)
                    {
                        publishProgressMessage(getString(R.string.notification_status_loading_raw) + " (" + (Math.round(fPercentDone * 100.f)) + "%)");
                    }
                });
            }
            catch (Backend.BackendException e)
            {
                addError(item, R.string.error_load_error);
                continue;
            }

            File dngTmpFile;
            try
            {
                // The temp file keeps the "DNG-" prefix for every action, including copy, TIFF and
                // JPEG. It lives in the app's external cache until storeAndDeleteFile moves it or
                // a failure deletes it.
                dngTmpFile = File.createTempFile("DNG-", null, this.getExternalCacheDir());
            }
            catch (Exception e)
            {
                addError(item, R.string.error_no_tmp_create);
                item.releaseFile();
                continue;
            }

            try
            {
                // An empty string is passed when no DCP profile was given. raw2dng is the only
                // routine that also receives the embed-original flag.
                if (action == Action.ACTION_CONVERT_DNG)
                    raw2dng(rawFile.getAbsolutePath(), dngTmpFile.getAbsolutePath(), dcpFile == null ? "" : dcpFile.getAbsolutePath(), params.mEmbedOriginal);
                else if(action == Action.ACTION_CONVERT_TIFF)
                    raw2tiff(rawFile.getAbsolutePath(), dngTmpFile.getAbsolutePath(), dcpFile == null ? "" : dcpFile.getAbsolutePath());
                else if(action == Action.ACTION_CONVERT_JPEG)
                    raw2jpeg(rawFile.getAbsolutePath(), dngTmpFile.getAbsolutePath(), dcpFile == null ? "" : dcpFile.getAbsolutePath());
                else if (action == Action.ACTION_COPY)
                {
                    publishProgressMessage(getString(R.string.notification_status_copying));

                    Backend.copyFile(rawFile, dngTmpFile);
                }
            }
            // A missing native library fails each conversion with a link error.
            catch (Exception | UnsatisfiedLinkError e)
            {
                // The error entry uses the copy message for ACTION_COPY and the conversion message
                // for every other action. The exception message is added as detail.
                addError(item, action != Action.ACTION_COPY ? R.string.error_generic_conversion : R.string.error_generic_copy, e.getMessage());
                dngTmpFile.delete();
                continue;
            }
            finally
            {
                // Releases the cached raw once the native step is done, on success and failure
                // alike. rawFile is still read afterwards, but only for its name.
                item.releaseFile();
            }

            // move to outLocation
            String out = rawFile.getName();
            int dot = out.lastIndexOf('.');
            // The extension is split at the last dot. For example, "IMG_1.CR2" gives "IMG_1", and
            // a name with no dot is kept whole.
            String outNoExt = dot == -1 ? out : out.substring(0, dot);
            String ext;
            if (action == Action.ACTION_CONVERT_DNG)
                ext = ".dng";
            else if (action == Action.ACTION_CONVERT_JPEG)
                ext = ".jpg";
            else if (action == Action.ACTION_CONVERT_TIFF)
                ext = ".tif";
            else
                ext = out.substring(outNoExt.length());

            out = outNoExt + ext;
            // check if file exists already and otherwise update name
            Backend.StorageItem storeCachedFile = null;
            try
            {
                storeCachedFile = effectiveTargetLocation.findItemBlocking(out);
                if (storeCachedFile != null)
                {
                    // With overwrite on, the existing target is deleted first. Otherwise numbered
                    // names are tried until one is free, so with IMG_1.dng and IMG_1-1.dng already
                    // present the output becomes IMG_1-2.dng.
                    if (params.mOverwriteFile)
                        storeCachedFile.delete(this);
                    else
                    {
                        int n = 1;
                        while (storeCachedFile != null)
                        {
                            out = outNoExt + "-" + n + ext;
                            storeCachedFile = effectiveTargetLocation.findItemBlocking(out);
                            ++n;
                        }
                    }
                }

                // Moves the temp file into the target under the chosen name. The returned item is
                // kept for the media scanner step below.
                storeCachedFile = effectiveTargetLocation.storeAndDeleteFile(this, dngTmpFile, out);
            }
            catch (Backend.BackendException e)
            {
                addError(item, R.string.error_writing_target, e.getMessage());
                dngTmpFile.delete();
                continue;
            }

            if (params.mDeleteRaw)
            {
                try
                {
                    // The raw is deleted only after the output is stored. If deletion fails,
                    // continue skips ++converted, so that file is not counted even though its
                    // output exists.
                    item.delete(this);
                }
                catch (Backend.BackendException e)
                {
                    addError(item, R.string.error_delete_raw);
                    continue;
                }
            }

            // trigger media-scanner in case file-system has been used (and the storage is on supported add-on volumes)
            Backend.Type backendType = effectiveTargetLocation.getStorageDevice().getBackendType();
            // Only file-system backed targets can be handed to the media scanner as a file Uri. A
            // failure to resolve the stored file is ignored and the file is still counted.
            if(backendType == Backend.Type.FILE_ALL || backendType == Backend.Type.FILE_PRIMARY || backendType == Backend.Type.STORAGEVOLUME)
            {
                try
                {
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(storeCachedFile.loadFileBlocking(this))));
                }
                catch(Backend.BackendException e)
                {
                    //ignore
                }
            }

            ++converted;
        }

        if(params.mDcpItem != null)
            params.mDcpItem.releaseFile();

        // Removes the progress notification before the result is posted under
        // NOTIFICATION_ID_RESULT.
        stopForeground(true);

        onFinished(action, converted, toConvertWithTargetSubFolder.size(), mAborted, mErrors);
    }

    private void fail(int errMsgId)
    {
        fail(getString(errMsgId));
    }

    private void fail(String errMsg)
    {
        // A null action marks a run-level failure in onFinished. The total of -1 never equals 0
        // converted, but that branch is not reached when action is null.
        onFinished(null, 0, -1, false, Collections.singletonList(errMsg));
    }

    private void onFinished(Action action, int convertedNum, int totalNum, boolean isAborted, List<String> errMsg)
    {
        String resultTitle;
        String resultText;

        if (action == null)
        {
            resultTitle = "Failure: ";
            resultText = getString(R.string.notification_result_errors);
        }
        else
        {
            // With all files done, the count reads "1 file" or "4 files". Otherwise it reads "3 of
            // 5", and that text appears only in the title because resultText is replaced below.
            resultText = (convertedNum != totalNum ? convertedNum + " of " + totalNum : convertedNum + " file" + (convertedNum == 1 ? "" : "s"));

            if (action == Action.ACTION_CONVERT_JPEG)
                resultTitle = getString(R.string.notification_status_title_convert_JPEG) + ": " + resultText + " converted";
            else if (action == Action.ACTION_CONVERT_TIFF)
                resultTitle = getString(R.string.notification_status_title_convert_TIFF) + ": " + resultText + " converted";
            else if (action == Action.ACTION_COPY)
                resultTitle = getString(R.string.notification_status_title_copy) + ": " + resultText + " copied";
            else
                resultTitle = getString(R.string.notification_status_title_convert_DNG) + ": " + resultText + " converted";

            int resultTextId = R.string.notification_result_success;

            // If not all files were done and there are no errors, only an abort can explain the
            // gap. If every file is done but errors exist, for example an ignored subdirectory,
            // the text says success while the icon and the target activity still show errors.
            if (convertedNum != totalNum)
                resultTextId = errMsg.isEmpty() ? R.string.notification_result_aborted : (isAborted ? R.string.notification_result_aborted_errors : R.string.notification_result_errors);

            resultText = getString(resultTextId);
        }

        Intent intent;
        // When errors exist, tapping the result opens ErrorResultActivity with all messages joined
        // into one string. Otherwise it opens MainActivity.
        intent = new Intent(this, errMsg.isEmpty() ? MainActivity.class : ErrorResultActivity.class);
        if (!errMsg.isEmpty())
        {
            String errorMsgs = "";
            for (String err : errMsg)
                errorMsgs += err + "\n\n";

            intent.putExtra(EXTRA_ERROR_MESSAGES, errorMsgs);
        }

        Notification.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        else
            builder = new Notification.Builder(this);

        builder
                .setSmallIcon(errMsg.isEmpty() ? R.drawable.multires_conversion_ok_icon : R.drawable.multires_conversion_error_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.raw2dng_launcher))
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setContentTitle(resultTitle)
                .setContentText(resultText)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        // Posted under its own ID and not ongoing, so the result stays after the service stops and
        // the user can dismiss it.
        mNotificationManager.notify(NOTIFICATION_ID_RESULT, builder.build());

        setAndPublishRunning(false);
    }

    // native routines

    private native void registerListener(String functionName) throws Exception;
    private native void deRegisterListener();
    /**
     * Fills outfile from infile. An empty dcp means no profile, and includeOriginal requests
     * embedding the raw file in the output. Failures arrive as exceptions and are recorded as
     * per-item errors.
     */
    private native void raw2dng(String infile, String outfile, String dcp, boolean includeOriginal) throws Exception;
    private native void raw2tiff(String infile, String outfile, String dcp) throws Exception;
    private native void raw2jpeg(String infile, String outfile, String dcp) throws Exception;


    public static String EXTRA_ERROR_MESSAGES = "EXTRA_ERROR_MESSAGES";

    /**
     * Carries the user options in intents and persists them in SharedPreferences. Booleans are
     * stored individually, while the output location and DCP item are stored together as one
     * Base64-encoded Parcel.
     */
    public static class Parameters implements Parcelable
    {
        private static final String OVERWRITE_DNG = "OVERWRITE_DNG";
        private static final String DELETE_RAW = "DELETE_RAW";
        private static final String EMBED_ORIGINAL = "EMBED_ORIGINAL";
        private static final String OUT_AND_DCP = "OUT_AND_DCP";

        public boolean mDeleteRaw = false;
        public boolean mEmbedOriginal = false;
        public boolean mOverwriteFile = false;
        public Backend.StorageLocation mOutLocation = null;
        public Backend.StorageItem mDcpItem = null;

        /**
         * Must read fields in exactly the order writeToParcel writes them: delete flag, embed
         * flag, location, overwrite flag, DCP item. Any change to one side has to be made on the
         * other.
         */
        private Parameters(Parcel in)
        {
            mDeleteRaw = in.readInt() == 1;
            mEmbedOriginal = in.readInt() == 1;
            mOutLocation = in.readParcelable(Backend.StorageLocation.class.getClassLoader());
            mOverwriteFile = in.readInt() == 1;
            mDcpItem = in.readParcelable(Backend.StorageItem.class.getClassLoader());
        }

        public Parameters()
        {

        }

        /**
         * A shallow copy: the location and DCP item references are shared with p, not duplicated.
         */
        public Parameters(Parameters p)
        {
            mDeleteRaw = p.mDeleteRaw;
            mEmbedOriginal = p.mEmbedOriginal;
            mOverwriteFile = p.mOverwriteFile;
            mOutLocation = p.mOutLocation;
            mDcpItem = p.mDcpItem;
        }

        /**
         * Each boolean keeps its current value when the key is absent. The location and DCP item
         * are both cleared when the stored string is missing or cannot be decoded.
         */
        public void fromPreferences(SharedPreferences prefs)
        {
            if(prefs == null)
                return;

            mDeleteRaw = prefs.getBoolean(DELETE_RAW, mDeleteRaw);
            mEmbedOriginal = prefs.getBoolean(EMBED_ORIGINAL, mEmbedOriginal);

            mOverwriteFile = prefs.getBoolean(OVERWRITE_DNG, mOverwriteFile);

            String base64 = prefs.getString(OUT_AND_DCP, null);

            if(base64 == null)
            {
                mOutLocation = null;
                mDcpItem = null;
            }
            else
            {
                try
                {
                    byte[] parcelData = Base64.decode(base64, Base64.DEFAULT);
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(parcelData, 0, parcelData.length);
                    // After unmarshall, the data position is at the end of the data. It must be
                    // reset to 0 before the parcelables written by toPreferences can be read back
                    // in their write order.
                    parcel.setDataPosition(0);

                    mOutLocation = parcel.readParcelable(Backend.StorageLocation.class.getClassLoader());
                    mDcpItem = parcel.readParcelable(Backend.StorageItem.class.getClassLoader());

                    parcel.recycle();
                }
                catch(Exception e)
                {
                    mOutLocation = null;
                    mDcpItem = null;
                }
            }
        }

        public void toPreferences(SharedPreferences prefs)
        {
            if(prefs == null)
                return;

            String base64;

            try
            {
                Parcel parcel = Parcel.obtain();
                parcel.writeParcelable(mOutLocation, 0);
                parcel.writeParcelable(mDcpItem, 0);

                byte[] parcelData = parcel.marshall();
                parcel.recycle();

                base64 = Base64.encodeToString(parcelData, Base64.DEFAULT);
            }
            catch(Exception e)
            {
                // Storing null for the string makes putString drop the key, so the next
                // fromPreferences clears the location and DCP item.
                base64 = null;
            }

            prefs
                    .edit()
                    .putBoolean(DELETE_RAW, mDeleteRaw)
                    .putBoolean(EMBED_ORIGINAL, mEmbedOriginal)
                    .putBoolean(OVERWRITE_DNG, mOverwriteFile)
                    .putString(OUT_AND_DCP, base64)
                    .apply();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags)
        {
            parcel.writeInt(mDeleteRaw ? 1 : 0);
            parcel.writeInt(mEmbedOriginal ? 1 : 0);
            parcel.writeParcelable(mOutLocation, flags);
            parcel.writeInt(mOverwriteFile ? 1 : 0);
            parcel.writeParcelable(mDcpItem, flags);
        }

        public static final Parcelable.Creator<Parameters> CREATOR = new Parcelable.Creator<Parameters>()
        {
            @Override
            public Parameters createFromParcel(Parcel in)
            {
                return new Parameters(in);
            }

            @Override
            public Parameters[] newArray(int size)
            {
                return new Parameters[size];
            }
        };

        @Override
        public int describeContents()
        {
            // No file descriptors are written by writeToParcel, so no content flags are reported.
            return 0;
        }
    }
}
