/*
 * Main screen of the app: a multi-device file picker, a settings drawer and an options menu that
 * starts conversions or copies of the checked raw files. At startup it reads the stored
 * data-sharing choice to turn analytics and crash reporting on or off, and it re-asks if that
 * choice is missing, declined or older than 90 days. A conversion menu item logs an analytics
 * event and then runs a ConversionPreparer with the drawer's converter parameters and the checked
 * files. The preparer and ConverterService send local broadcasts to ConverterUpdateReceiver, which
 * changes the progress text and menu state through updateMenuActions. mMenu and mIsConversionPrep
 * are shared between the menu callbacks and the receiver, and neither does any menu work until
 * onCreateOptionsMenu has set mMenu.
 */
package com.belmedex.raw2dng;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.FilePickerFragment;
import com.belmedex.libfilepicker.MultiDeviceFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class MainActivity extends Activity implements MultiDeviceFragment.MultiDeviceCallbacks,
        FilePickerFragment.StorageItemSelectionListener {

    /**
     * Request code for CameraConnectActivity. onActivityResult handles this code itself and passes
     * every other code to the settings drawer and to Backend.
     */
    private final static int REQUEST_PTP_CONN = 5344;

    private Menu mMenu;

    private ActionBarDrawerToggle mDrawerToggle;

    private SettingsDrawerFragment mSettingsDrawerFragment;

    MultiDeviceFragment mMultiDeviceFragment;

    private BroadcastReceiver mConversionUpdateReceiver;
    /**
     * Set from the preparer's broadcast and combined with ConverterService.isRunning() to decide
     * whether the menu shows the busy state.
     */
    private boolean mIsConversionPrep = false;

    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Maps the four conversion menu ids to converter actions. It supplies both the action name for
     * analytics and the action given to ConversionPreparer, and any other id maps to null.
     */
    private static SparseArray<ConverterService.Action> mActionMapping = new SparseArray<>();

    static {
        mActionMapping.put(R.id.action_convert_dng,  ConverterService.Action.ACTION_CONVERT_DNG);
        mActionMapping.put(R.id.action_convert_jpeg, ConverterService.Action.ACTION_CONVERT_JPEG);
        mActionMapping.put(R.id.action_convert_tiff, ConverterService.Action.ACTION_CONVERT_TIFF);
        mActionMapping.put(R.id.action_copy,         ConverterService.Action.ACTION_COPY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Tells a first run, where nothing is stored, apart from an explicit "no". Only that
        // difference decides the switch default below.
        boolean dataConsentSet = prefs.contains("data_sharing_consent");
        boolean consentToGatherData = prefs.getBoolean("data_sharing_consent", false);
        // Defaults to 0 when no choice has been stored, so the time since consent is huge and the
        // notice is shown.
        long dataConsentTimestamp = prefs.getLong("data_sharing_consent_timestamp", 0);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        // Collection starts disabled unless consent is stored, so the app_open event below is
        // recorded only when collection is enabled.
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(consentToGatherData);

        if (consentToGatherData) {
            Fabric.with(this, new Crashlytics());
        }

        mFirebaseAnalytics.logEvent("app_open", null);

        if (!consentToGatherData) {
            // prompt for consent every 3 months
            long timeSinceConsent = System.currentTimeMillis() - dataConsentTimestamp;
            // The 90-day limit is 7,776,000,000 ms. The long literal 1000L keeps the product in
            // long, because the value is above the int maximum of about 2.1 billion.
            if (timeSinceConsent > (1000L * 60 * 60 * 24 * 90)) {
                // show gathering data notice
                View layout = getLayoutInflater().inflate(R.layout.gdpr_consent_switch, null);

                final Switch switchBox = layout.findViewById(R.id.settingsdrawer_row_switchbox);
                switchBox.setChecked(!dataConsentSet); // default to yes on first run

                // The chain calls show() before it looks up the dialog's message view, because the
                // view is created when the dialog is shown.
                final TextView tv = new AlertDialog.Builder(this)
                        .setTitle(R.string.gdpr_title)
                        .setMessage(RetainedDialog.parseRichText(R.string.gdpr_message, this))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mFirebaseAnalytics.setAnalyticsCollectionEnabled(switchBox.isChecked());
                                if (switchBox.isChecked()) {
                                    Fabric.with(MainActivity.this, new Crashlytics());
                                }
                                // Saving a new timestamp starts a new 90-day period when the user
                                // declines. An accepted choice stops the prompt completely,
                                // because the check runs only when consent is false.
                                prefs.edit()
                                        .putBoolean("data_sharing_consent", switchBox.isChecked())
                                        .putLong("data_sharing_consent_timestamp", System.currentTimeMillis())
                                        .apply();
                                mSettingsDrawerFragment.resetSettings(mSettingsDrawerFragment.getConverterParams());
                            }
                        }).setView(layout).setIcon(R.mipmap.raw2dng_launcher).show()
                        .findViewById(android.R.id.message);

                // Makes the links in the rich-text message clickable.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        DrawerLayout mainLayout = findViewById(R.id.layout_mainscreen);
        mDrawerToggle = new ActionBarDrawerToggle(
            this,
            mainLayout,
            R.string.description_drawer_open,
            R.string.description_drawer_close
        );

        mainLayout.addDrawerListener(mDrawerToggle);
        // syncState is posted to the layout's queue, so it runs after onCreate has returned
        // instead of during it.
        mainLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.app_name);
        actionBar.setSubtitle(R.string.subtitle_file_picker);

        // Both fragments come from the inflated layout. mMultiDeviceFragment must exist here,
        // because the next line registers this activity on it.
        mSettingsDrawerFragment = (SettingsDrawerFragment) getFragmentManager().findFragmentById(R.id.settings_drawer);
        mMultiDeviceFragment = (MultiDeviceFragment) getFragmentManager().findFragmentById(R.id.multidevice_fragment);
        mMultiDeviceFragment.registerListener(this );

        // setup conversions status update receiver
        mConversionUpdateReceiver = new ConverterUpdateReceiver();
        // One receiver handles both the preparer and the converter actions. onDestroy unregisters
        // it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConversionPreparer.ACTION_CONVERSIONPREP);
        filter.addAction(ConverterService.ACTION_CONVERSIONSTATUS);
        LocalBroadcastManager.getInstance(this).registerReceiver(mConversionUpdateReceiver, filter);
    }

    @Override
    public FilePickerFragment.FilepickerConfig getFragmentConfig(Backend.StorageDevice storageDevice) {
        FilePickerFragment.FilepickerConfig config = new FilePickerFragment.FilepickerConfig();

        // default settings
        config.mSelectionLogic = FilePickerFragment.FilepickerConfig.SelectionLogic.FILES_AND_DIRECTORIES;
        config.mSelectionFilter = FilePickerFragment.FilepickerConfig.SelectionFilter.ONLY_RAW_PICTURES;

        if (storageDevice.getBackendType() == Backend.Type.PTP) {
            // only individual files for cameras
            config.mSelectionLogic = FilePickerFragment.FilepickerConfig.SelectionLogic.MULTIPLE_FILES;
        }

        return config;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_mainscreen, menu);

        // Keeps the menu so updateMenuActions and the broadcast receiver can change it later, and
        // then applies the current busy state right away.
        mMenu = menu;
        updateMenuActions();

        return true;
    }

    /**
     * Does nothing before the menu exists. When busy (the service is running or preparation is
     * active), it shows the progress item, moves DNG, JPEG and camera connect into the overflow
     * menu, and then re-enables actions from the active list's checked state.
     */
    private void updateMenuActions() {
        if (mMenu == null) {
            return;
        }

        boolean isServiceRunning = ConverterService.isRunning() || mIsConversionPrep;

        mMenu.findItem(R.id.action_progress).setVisible(isServiceRunning);
        mMenu.findItem(R.id.action_convert_dng).setShowAsAction(isServiceRunning ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenu.findItem(R.id.action_convert_jpeg).setShowAsAction(isServiceRunning ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenu.findItem(R.id.action_connect_camera).setShowAsAction(!isServiceRunning ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER);

        // enable action buttons according to checked files in active multidevicelist
        onHasCheckedChanged(mMultiDeviceFragment.getActiveFragment().hasChecked());
    }

    @Override
    public void onHasCheckedChanged(boolean hasChecked) {
        // Disabled DNG and JPEG icons are drawn at alpha 80 out of 255, about 31% opacity, and
        // enabled ones at full opacity. TIFF and copy change only their enabled flag.
        mMenu.findItem(R.id.action_convert_dng).setEnabled(hasChecked).getIcon().setAlpha(hasChecked ? 255 : 80);
        mMenu.findItem(R.id.action_convert_jpeg).setEnabled(hasChecked).getIcon().setAlpha(hasChecked ? 255 : 80);
        mMenu.findItem(R.id.action_convert_tiff).setEnabled(hasChecked);
        mMenu.findItem(R.id.action_copy).setEnabled(hasChecked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The drawer toggle handles the home/up button first, and a handled press ends the method
        // there.
        if (mDrawerToggle.onOptionsItemSelected(menuItem)) {
            return true;
        }

        switch (menuItem.getItemId()) {
            case R.id.action_connect_camera:
                Intent ptpConnectIntent = new Intent(this, CameraConnectActivity.class);
                startActivityForResult(ptpConnectIntent, REQUEST_PTP_CONN);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                return true;

            case R.id.action_convert_dng:
            case R.id.action_convert_jpeg:
            case R.id.action_convert_tiff:
            case R.id.action_copy:
                List<Backend.StorageItem> filesToConvert = mMultiDeviceFragment.getActiveFragment().getCheckedFiles();
                // A stale enabled state with nothing checked only disables the actions again and
                // starts no work.
                if (filesToConvert.isEmpty()) {
                    onHasCheckedChanged(false);
                    return true;
                }

                // Analytics
                Bundle eventBundle;
                eventBundle = new Bundle();
                // All four ids in this case group have an entry in mActionMapping, so name() gets
                // a non-null action.
                eventBundle.putString("action", mActionMapping.get(menuItem.getItemId()).name());
                eventBundle.putString("nr_files_val", String.valueOf(filesToConvert.size()));
                eventBundle.putInt("nr_files_nr", filesToConvert.size());
                eventBundle.putString("sourceDevice", mMultiDeviceFragment.getActiveDevice().getBackendType().name());
                // A missing output location or DCP profile is logged as the literal "(null)"
                // instead of a backend name or file name.
                eventBundle.putString("targetDevice", mSettingsDrawerFragment.getConverterParams().mOutLocation == null ?
                        "(null)" :
                        mSettingsDrawerFragment.getConverterParams().mOutLocation.getStorageDevice().getBackendType().name());
                eventBundle.putString("dcpFile", mSettingsDrawerFragment.getConverterParams().mDcpItem == null ?
                        "(null)" :
                        mSettingsDrawerFragment.getConverterParams().mDcpItem.getName());
                eventBundle.putInt("deleteRaw", mSettingsDrawerFragment.getConverterParams().mDeleteRaw ? 1 : 0);
                eventBundle.putInt("embedRaw", mSettingsDrawerFragment.getConverterParams().mEmbedOriginal ? 1 : 0 );
                eventBundle.putInt("overwriteRaw", mSettingsDrawerFragment.getConverterParams().mOverwriteFile ? 1 : 0);
                eventBundle.putString("nr_devices_val", String.valueOf(mMultiDeviceFragment.getStorageDevices().size()));

                // Only the first checked file is sampled, from its last dot onward: "IMG_1.CR2"
                // gives ".CR2", "a.b.NEF" gives ".NEF", and a name without a dot gives "UNKNOWN".
                String toConvertFileEnding = filesToConvert.get(0).getName();
                toConvertFileEnding = toConvertFileEnding.lastIndexOf(".") > -1 ?
                        toConvertFileEnding.substring(toConvertFileEnding.lastIndexOf(".")) :
                        "UNKNOWN";
                eventBundle.putString("rawType", toConvertFileEnding);

                mFirebaseAnalytics.logEvent("conversionClicked", eventBundle);

                // execute() starts the preparer asynchronously. unselectAll runs only after the
                // checked files and the current location have been read and handed to the
                // preparer.
                new ConversionPreparer(this,
                                       mActionMapping.get(menuItem.getItemId()),
                                       mSettingsDrawerFragment.getConverterParams(),
                                       mMultiDeviceFragment.getActiveFragment().getCheckedFiles(),
                                       mMultiDeviceFragment.getActiveFragment().getCurrentLocation()
                ).execute();

                mMultiDeviceFragment.getActiveFragment().unselectAll();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PTP_CONN:
                // A successful camera connect starts PTP device discovery. The found devices go to
                // the multi-device fragment and the first one is selected. A result other than
                // RESULT_OK does nothing.
                if (resultCode == Activity.RESULT_OK) {
                    Backend.getInstance(Backend.Type.PTP).discoverDevices(this, new Backend.BackendDiscoveryListener() {
                        @Override
                        public void onDiscoveredStorageDevices(List<Backend.StorageDevice> devices) {
                            mMultiDeviceFragment.onDiscoveredStorageDevices(devices);
                            if (!devices.isEmpty()) {
                                mMultiDeviceFragment.onStorageDeviceSelected(devices.get(0));
                            }
                        }

                        @Override
                        public void onRemovedStorageDevices(List<Backend.StorageDevice> devices) {
                        }
                    });
                }
                break;

            default:
                // Every other request code is forwarded to both the settings drawer and Backend,
                // so each can react to its own requests.
                mSettingsDrawerFragment.onActivityResult(requestCode, resultCode, data);
                Backend.onActivityResult(this, requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Forwards permission results to Backend after the framework has handled them.
        Backend.onRequestPermissionsResult(this, requestCode, permissions, results);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate, so no broadcasts reach a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConversionUpdateReceiver);
    }

    @Override
    public FilePickerFragment.StorageItemSelectionListener getSelectionListener(Backend.StorageDevice device) {
        // This activity handles item selection for every storage device.
        return this;
    }

    /**
     * Handles three kinds of local broadcast: the preparer's on/off flag, converter status
     * messages that carry DATA_CONVERSIONSTATUS, and per-file progress messages without that key.
     */
    private class ConverterUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mMenu == null) {
                // not yet initialized
                return;
            }

            if (intent.getAction().equals(ConversionPreparer.ACTION_CONVERSIONPREP)) {
                // A missing flag counts as false. Both values are followed by updateMenuActions,
                // so the progress item appears or disappears to match.
                mIsConversionPrep = intent.getBooleanExtra(ConversionPreparer.DATA_CONVERSIONPREP, false);

                if (mIsConversionPrep) {
                    TextView statusTextView = mMenu.findItem(R.id.action_progress).getActionView().findViewById(R.id.actionbar_conversion_text);
                    statusTextView.setText("Preparing...");
                }

                updateMenuActions();
            } else if (intent.getAction().equals(ConverterService.ACTION_CONVERSIONSTATUS)) {
                // The presence of the status key marks a status message, and its absence marks a
                // progress update for one file.
                if (intent.getExtras().containsKey(ConverterService.DATA_CONVERSIONSTATUS)) {
                    updateMenuActions();

                    // A false status refreshes the target listing, so the files just written show
                    // up in the picker.
                    if (!intent.getBooleanExtra(ConverterService.DATA_CONVERSIONSTATUS, true)) {
                        // refresh the target location if it is the root of a storage volume
                        Backend.StorageLocation targetLoc = mSettingsDrawerFragment.getConverterParams().mOutLocation;
                        // With no output location set, the location shown in the picker is treated
                        // as the target.
                        if (targetLoc == null) {
                            targetLoc = mMultiDeviceFragment.getActiveFragment().getCurrentLocation();
                        }
                        // Only a root location on a storage-volume backend has its cache cleared,
                        // and it is reloaded only if that location is on screen.
                        if (targetLoc.getStorageDevice().getBackendType() == Backend.Type.STORAGEVOLUME && targetLoc.getParent() == null) {
                            Backend.getInstance(Backend.Type.STORAGEVOLUME).invalidateLocationCache(targetLoc);
                            if (mMultiDeviceFragment.getActiveFragment().getCurrentLocation().equals(targetLoc)) {
                                // currently shown, reload
                                mMultiDeviceFragment.getActiveFragment().loadLocation(targetLoc);
                            }
                        }
                    }
                } else {
                    // update status text
                    ConverterService.Action action = (ConverterService.Action) intent.getSerializableExtra(ConverterService.DATA_CONVERSIONACTION);
                    Backend.StorageItem converting = intent.getParcelableExtra(ConverterService.DATA_STORAGEITEM);
                    int fileNr = intent.getIntExtra(ConverterService.DATA_FILENR, 0);
                    // Defaults to file 0 of 1. fileNr is zero-based, so fileNr 2 of nrToConvert 5
                    // shows "Converting...\n(3/5)", and a single file shows its name instead.
                    int nrToConvert = intent.getIntExtra(ConverterService.DATA_TOCONVERT, 1);

                    String text = action == ConverterService.Action.ACTION_COPY ? "Copying...\n" : "Converting...\n";

                    if (nrToConvert == 1) {
                        text += converting.getName();
                    } else {
                        text += "(" + (fileNr + 1) + "/" + nrToConvert + ")";
                    }

                    TextView statusTextView = mMenu.findItem(R.id.action_progress).getActionView().findViewById(R.id.actionbar_conversion_text);
                    statusTextView.setText(text);
                }
            }
        }
    }
}
