/*
 * Hosts a MultiDeviceFragment in a picker screen configured by an Intent built with
 * encodeParameters, and reports the user's choice through the activity result. The config, title,
 * subtitle and device list travel as extras. Each device fragment gets its own copy of the config
 * through getFragmentConfig. The OK menu item packs the active fragment's checked items and
 * location, which callers read back with decodeCheckedFiles and decodeLocation.
 */
package com.belmedex.libfilepicker;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.belmedex.libfilepicker.FilePickerFragment.FilepickerConfig;

import java.util.ArrayList;
import java.util.List;

public class FilePickerActivity extends Activity implements MultiDeviceFragment.MultiDeviceCallbacks {
    /**
     * Result code for the reset menu action, returned alongside the platform's RESULT_OK and
     * RESULT_CANCELED.
     */
    public static final int RESULT_RESET = 2;

    private static final String KEY_STORAGEDEVICES = "com.belmedex.libfilepicker.KEY_STORAGEDEVICES";
    private static final String EXTRA_CONFIG = "com.belmedex.libfilepicker.EXTRA_CONFIG";
    private static final String EXTRA_CHECKED_ITEMS = "com.belmedex.libfilepicker.EXTRA_CHECKED_ITEMS";
    private static final String EXTRA_LOCATION = "com.belmedex.libfilepicker.EXTRA_LOCATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filepicker_activity);
        // The default result is canceled, so leaving without pressing OK reports no selection.
        setResult(RESULT_CANCELED);

        MultiDeviceFragment multiFragment = (MultiDeviceFragment)getFragmentManager().findFragmentById(R.id.multidevice_fragment);
        multiFragment.registerListener(this);
        // getExtras() presumes the intent carries extras, as one built by encodeParameters does.
        if (getIntent().getExtras().containsKey(KEY_STORAGEDEVICES)) {
            multiFragment.setInitialStorageDevices(getIntent().<Backend.StorageDevice>getParcelableArrayListExtra(KEY_STORAGEDEVICES));
        }
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(getIntent().getStringExtra(Intent.EXTRA_TITLE));
        actionBar.setSubtitle(getIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Override
    public FilePickerFragment.FilepickerConfig getFragmentConfig(Backend.StorageDevice pStorageDevice) {
        FilePickerFragment.FilepickerConfig config = (FilePickerFragment.FilepickerConfig)getIntent().getSerializableExtra(EXTRA_CONFIG);
        // Directory creation stays on only if the config allows it and the device is capable; the
        // extra is the same object on each call, so each device gets its own copy.
        FilePickerFragment.FilepickerConfig result = new FilePickerFragment.FilepickerConfig();
        result.mSelectionLogic = config.mSelectionLogic;
        result.mSelectionFilter = config.mSelectionFilter;
        result.mAllowDirCreate = config.mAllowDirCreate & pStorageDevice.isCreateSubLocationCapable() != Backend.StorageDevice.CAPABILITY.NOT_CAPABLE;
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_filepicker_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MultiDeviceFragment multiFragment = (MultiDeviceFragment)getFragmentManager().findFragmentById(R.id.multidevice_fragment);
        FilePickerFragment fragment = multiFragment.getActiveFragment();
        if (item.getItemId() == R.id.action_ok) {
            // OK is accepted when the mode needs no selection or something is checked; otherwise a
            // toast is shown and the picker stays open.
            if (fragment.getConfig().mSelectionLogic == FilepickerConfig.SelectionLogic.NONE || fragment.hasChecked()) {
                // The list is copied into an ArrayList because putParcelableArrayListExtra takes
                // only that type.
                setResult(RESULT_OK, new Intent()
                        .putParcelableArrayListExtra(EXTRA_CHECKED_ITEMS, new ArrayList<>(fragment.getCheckedFiles()))
                        .putExtra(EXTRA_LOCATION, fragment.getCurrentLocation()));
                finish();
            } else {
                Toast.makeText(this, R.string.select_something_first, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (item.getItemId() == R.id.action_reset) {
            setResult(RESULT_RESET);
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Permission and activity results are forwarded to Backend, which receives this activity
        // with them.
        Backend.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Backend.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    public static Intent encodeParameters(Context pContext, String pTitle, String pSubTitle, FilepickerConfig pConfig, List<Backend.StorageDevice> pStorageDevices, Backend.StorageDevice pFirstStorageDevice) {
        Intent result = new Intent(pContext, FilePickerActivity.class);
        result.putExtra(EXTRA_CONFIG, pConfig);
        result.putExtra(Intent.EXTRA_TITLE, pTitle);
        result.putExtra(Intent.EXTRA_TEXT, pSubTitle);
        // Moves the first device to the front, so [A, B, C] with B first becomes [B, A, C]. remove
        // deletes the first equal element, so the device appears once, and a device not in the
        // list is still added at the front.
        ArrayList<Backend.StorageDevice> storageDevices = new ArrayList<>(pStorageDevices);
        storageDevices.remove(pFirstStorageDevice);
        storageDevices.add(0, pFirstStorageDevice);
        result.putParcelableArrayListExtra(KEY_STORAGEDEVICES, storageDevices);
        return result;
    }

    public static List<Backend.StorageItem> decodeCheckedFiles(Intent pResultIntent) {
        return pResultIntent.getParcelableArrayListExtra(EXTRA_CHECKED_ITEMS);
    }

    public static Backend.StorageLocation decodeLocation(Intent pResultIntent) {
        return pResultIntent.getParcelableExtra(EXTRA_LOCATION);
    }

    @Override
    public FilePickerFragment.StorageItemSelectionListener getSelectionListener(Backend.StorageDevice pStorageDevice) {
        return null;
    }
}
