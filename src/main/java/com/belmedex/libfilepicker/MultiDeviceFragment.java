/*
 * Hosts one file picker child fragment per storage device inside a single frame, showing one at a
 * time and falling back to a placeholder picker on a dummy device while no real device is shown.
 * Devices arrive from backend discovery or from setInitialStorageDevices and are merged into
 * mStorageDevices, a list handed to every picker so it can offer switching. A picker's device
 * choice calls back into onStorageDeviceSelected, which shows the existing picker or creates one,
 * asking for read permission first if needed. The tag list, active tag and device list are saved
 * so onActivityCreated can find the pickers again and reattach their listeners.
 */
package com.belmedex.libfilepicker;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belmedex.libfilepicker.backend.DummyBackend;

import java.util.ArrayList;
import java.util.List;

public class MultiDeviceFragment extends Fragment implements Backend.BackendDiscoveryListener, FilePickerFragment.DeviceSelectionListener {

    /**
     * Tag of the frame container, used to find it again when a picker is added.
     */
    private static final String TAG_PICKERLAYOUT = "TAG_PICKERLAYOUT";
    /**
     * Prefix of every picker's fragment tag; the device's hash code is appended, so a device maps
     * to one tag.
     */
    private static final String TAG_PICKERFRAGMENT = "TAG_PICKERFRAGMENT";

    private static final String KEY_PICKERFRAGMENT_TAGS = "KEY_PICKERFRAGMENT_TAGS";
    private static final String KEY_ACTIVEFRAGMENT_TAG = "KEY_ACTIVEFRAGMENT_TAG";
    public static final String KEY_STORAGEDEVICES = "com.belmedex.libfilepicker.KEY_STORAGEDEVICES";
    private FilePickerFragment mDummyFragment;

    private ArrayList<Backend.StorageDevice> mStorageDevices = new ArrayList<>();
    /**
     * Parallel to mFilePickerFragmentTags: each tag is added and removed with its fragment, and
     * only the tags survive a restore.
     */
    private List<FilePickerFragment> mFilePickerFragments = new ArrayList<>();
    private ArrayList<String> mFilePickerFragmentTags = new ArrayList<>();
    private FilePickerFragment mActiveFragment;
    /**
     * Single listener; while null, new pickers get a default config and no selection listener.
     */
    private MultiDeviceCallbacks mCallbacks = null;
    private List<Backend.StorageDevice> mInitialStorageDevices = new ArrayList<>();

    public interface MultiDeviceCallbacks {

        FilePickerFragment.FilepickerConfig getFragmentConfig(Backend.StorageDevice device);
        FilePickerFragment.StorageItemSelectionListener getSelectionListener(Backend.StorageDevice device);
    }

    public List<Backend.StorageDevice> getStorageDevices() {
        return mStorageDevices;
    }

    public FilePickerFragment getActiveFragment() {
        return mActiveFragment;
    }

    public Backend.StorageDevice getActiveDevice() {
        return mActiveFragment == null ? null : mActiveFragment.getStorageDevice();
    }

    public void registerListener(MultiDeviceCallbacks listener) {
        mCallbacks = listener;
    }

    public void deregisterListener() {
        mCallbacks = null;
    }

    /**
     * Set initial storage devices to avoid performing discovery immediately on creation
     */
    public void setInitialStorageDevices(List<Backend.StorageDevice> devices) {
        // Copied, and read only in onActivityCreated without saved state, where a non-empty list
        // replaces discovery.
        mInitialStorageDevices = new ArrayList<>(devices);
    }





    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the deregistration in onDestroy so backend device events reach this fragment
        // while it exists.
        Backend.registerListener(this);
    }





    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A frame with a tag, so transactions can find the container through findViewWithTag.
        FrameLayout v = new FrameLayout(getActivity());
        v.setTag(TAG_PICKERLAYOUT);

        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A placeholder fragment is created on every activity creation so that the no-device state
        // always has a fragment to show; after a restore it is the one the fragment manager rebuilt.
        mDummyFragment = FilePickerFragment.newInstance(new FilePickerFragment.FilepickerConfig(), new DummyBackend.DummyStorageDevice());


        if (savedInstanceState == null) {

            getChildFragmentManager().beginTransaction()
                                     .add(getView().findViewWithTag(TAG_PICKERLAYOUT).getId(), mDummyFragment, TAG_PICKERFRAGMENT+mDummyFragment.getStorageDevice().hashCode())
                                     .commit();
            mActiveFragment = mDummyFragment;

            // A non-empty initial list takes the same path as a discovery result, so its first
            // device is selected at once.
            if (!mInitialStorageDevices.isEmpty()) {
                onDiscoveredStorageDevices(mInitialStorageDevices);
            }
            else {
                Backend.discoverAllDevices(getActivity(), this);
            }
        }
        else {
            // Restore path: the fragment manager has rebuilt the child pickers, so only the
            // bookkeeping is read back.
            mStorageDevices = savedInstanceState.getParcelableArrayList(KEY_STORAGEDEVICES);
            mFilePickerFragmentTags = savedInstanceState.getStringArrayList(KEY_PICKERFRAGMENT_TAGS);

            mActiveFragment = (FilePickerFragment) getChildFragmentManager().findFragmentByTag(savedInstanceState.getString(KEY_ACTIVEFRAGMENT_TAG));
            // The placeholder created above is swapped for the rebuilt one, looked up by the tag
            // built from the new dummy device's hash code.
            mDummyFragment = (FilePickerFragment) getChildFragmentManager().findFragmentByTag(TAG_PICKERFRAGMENT+mDummyFragment.getStorageDevice().hashCode());

            for (String tag: mFilePickerFragmentTags) {
                FilePickerFragment fragment = (FilePickerFragment) getChildFragmentManager().findFragmentByTag(tag);
                // Listeners are not saved with the pickers and are set again here; if no callbacks
                // are registered yet, the selection listener is null.
                fragment.registerSelectionListener(mCallbacks == null ? null : mCallbacks.getSelectionListener(fragment.getStorageDevice()));
                fragment.registerDeviceSelectionListener(this);
                fragment.setStorageDevices(mStorageDevices);

                mFilePickerFragments.add(fragment);
            }
        }
    }





    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ACTIVEFRAGMENT_TAG, mActiveFragment.getTag());
        outState.putStringArrayList(KEY_PICKERFRAGMENT_TAGS, mFilePickerFragmentTags);
        outState.putParcelableArrayList(KEY_STORAGEDEVICES, mStorageDevices);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Backend.deregisterListener(this);
    }




    private FilePickerFragment createAndAddFilePickerFragment(Backend.StorageDevice device) {
        // Config comes from the callbacks when present, else a default one.
        FilePickerFragment fragment = FilePickerFragment.newInstance(mCallbacks == null ? new FilePickerFragment.FilepickerConfig() : mCallbacks.getFragmentConfig(device), device);
        fragment.registerSelectionListener(mCallbacks == null ? null : mCallbacks.getSelectionListener(device));
        fragment.registerDeviceSelectionListener(this);
        fragment.setStorageDevices(mStorageDevices);

        mFilePickerFragments.add(fragment);
        // Same tag format as the add transactions, so onStorageDeviceSelected can find this picker
        // later.
        mFilePickerFragmentTags.add(TAG_PICKERFRAGMENT+fragment.getStorageDevice().hashCode());

        return fragment;
    }



    @Override
    public void onStorageDeviceSelected(Backend.StorageDevice device) {
        // Devices not in the known list, such as removed ones, are ignored.
        if (mStorageDevices.contains(device) == false) {
            return;
        }

        // A picker already added for this device is reused by hiding the active one and showing
        // it.
        final FilePickerFragment fragment = (FilePickerFragment) getChildFragmentManager().findFragmentByTag(TAG_PICKERFRAGMENT + device.hashCode());
        if (fragment != null) {

            getChildFragmentManager().beginTransaction()
                                     .hide(mActiveFragment)
                                     .show(fragment)
                                     .commit();

            mActiveFragment = fragment;
        }
        else {
            // With read access already granted, the picker is created and shown in one
            // transaction.
            if (device.hasPermission(getActivity(), Backend.StorageDevice.ACCESS.READ)) {
                final FilePickerFragment fragmentToAdd = createAndAddFilePickerFragment(device);

                getChildFragmentManager().beginTransaction()
                                         .hide(mActiveFragment)
                                         .add(getView().findViewWithTag(TAG_PICKERLAYOUT).getId(), fragmentToAdd, TAG_PICKERFRAGMENT+device.hashCode())
                                         .show(fragmentToAdd)
                                         .commit();
                mActiveFragment = fragmentToAdd;
            }
            else {
                // Permission is asked for asynchronously; the picker is only created when the
                // result is positive, so a refusal leaves the active picker as it was.
                device.getPermission(getActivity(), Backend.StorageDevice.ACCESS.READ, new Backend.StorageDevice.StorageDevicePermissionListener() {
                    @Override
                    public void onPermissionResult(Backend.StorageDevice storageDevice, Backend.StorageDevice.ACCESS access, boolean permission) {
                        if (permission == false) {
                            return;
                        }

                        final FilePickerFragment fragment = createAndAddFilePickerFragment(storageDevice);

                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction()
                                                                                .hide(mActiveFragment)
                                                                                .add(getView().findViewWithTag(TAG_PICKERLAYOUT).getId(), fragment, TAG_PICKERFRAGMENT+storageDevice.hashCode())
                                                                                .show(fragment);
                        // on API 23 the commit allows state loss

                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                            transaction.commitAllowingStateLoss();
                        }
                        else {
                            transaction.commit();
                        }
                        mActiveFragment = fragment;
                    }
                });
            }
        }
    }

    @Override
    public void onDiscoveredStorageDevices(List<Backend.StorageDevice> devices) {

        if (devices.isEmpty()) return;

        // Re-discovered devices are moved to the end rather than duplicated; for example [A, B]
        // plus [B, C] gives [A, B, C], with B now the newly reported object.
        mStorageDevices.removeAll(devices); // remove possible duplicates
        mStorageDevices.addAll(devices);

        for (FilePickerFragment filepickerFragment: mFilePickerFragments) {
            filepickerFragment.setStorageDevices(mStorageDevices);
        }

        // While only the placeholder is shown, the first device of this batch is opened
        // automatically.
        if (mActiveFragment == mDummyFragment) {
            onStorageDeviceSelected(devices.get(0));
        }
    }

    @Override
    public void onRemovedStorageDevices(List<Backend.StorageDevice> devices) {

        // Pickers of removed devices are collected first, so mFilePickerFragments is not changed
        // while it is iterated.
        mStorageDevices.removeAll(devices);

        List<FilePickerFragment> toBeRemoved = new ArrayList<>();

        for (FilePickerFragment fragment: mFilePickerFragments) {
            if (devices.contains(fragment.getStorageDevice())) {
                toBeRemoved.add(fragment);
            }
        }

        // With no picker affected, no transaction is built.
        if (toBeRemoved.isEmpty()) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        for (FilePickerFragment fragment: toBeRemoved) {
            fragment.deregisterSelectionListener();
            fragment.deregisterDeviceSelectionListener();

            mFilePickerFragments.remove(fragment);
            mFilePickerFragmentTags.remove(fragment.getTag());
            // Clearing the active picker marks that another must be shown below.
            if (mActiveFragment == fragment) {
                mActiveFragment = null;
            }

            transaction.remove(fragment);
        }

        if (mActiveFragment == null) {
            // Falls back to the first remaining picker, or to the placeholder when none is left.
            mActiveFragment = mFilePickerFragments.isEmpty() ? mDummyFragment : mFilePickerFragments.get(0);
            transaction.show(mActiveFragment);
        }

        for (FilePickerFragment filepickerFragment: mFilePickerFragments) {
            filepickerFragment.setStorageDevices(mStorageDevices);
        }

        transaction.commit();
        // Runs the removal now, so the removed pickers are gone before this call returns.
        getChildFragmentManager().executePendingTransactions();
    }
}
