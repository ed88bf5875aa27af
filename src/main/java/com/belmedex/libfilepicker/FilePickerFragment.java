/*
 * Shows a browsable list of storage items from a backend location, with its setup taken either
 * from the arguments built by newInstance or from XML attributes read in onInflate. onCreate reads
 * the config and initial location, registers this fragment as the device's listener and builds the
 * FileItemAdapter. onCreateView then wires the toolbar and list view to that adapter and loads
 * either the initial location or the saved one. Toolbar actions and adapter events come back into
 * this fragment, which passes checked-state and device choices on to optional host listeners. A
 * device or loading error is kept in mError, so on recreation an error panel replaces the list.
 */
package com.belmedex.libfilepicker;

import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.NonNull;

import com.belmedex.libfilepicker.backend.DummyBackend;
import com.belmedex.libfilepicker.listgridview.ListGridAdapter;
import com.belmedex.libfilepicker.listgridview.ListGridView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilePickerFragment extends Fragment implements FileItemAdapter.StorageItemListListener, FilePickerToolbar.Callbacks, Backend.StorageDevice.StorageDeviceListener {
	private static final String KEY_CONFIG = "KEY_CONFIG";
	private static final String KEY_INITIAL_LOCATION = "KEY_INITIAL_LOCATION";
	private static final String KEY_CURRENT_LOCATION = "KEY_CURRENT_LOCATION";
	private static final String KEY_ERROR = "KEY_ERROR";
	private static final String KEY_FROM_XML = "KEY_FROM_XML";

	/**
	 * Read from the arguments in onCreate and null before that.
	 */
	private FilepickerConfig mFilepickerConfig;
	/**
	 * Starts as the argument location; for an XML-inflated fragment it is replaced by the first
	 * discovered device's default location once read access is granted.
	 */
	private Backend.StorageLocation mInitialLocation;
	/**
	 * Created in onCreate, so hasChecked, getCheckedFiles, unselectAll and loadLocation need
	 * onCreate to have run.
	 */
	private FileItemAdapter mAdapter;
	/**
	 * Message of the last device or loading error. Once set, onCreateView shows only the error
	 * panel, and it is carried across recreation under KEY_ERROR.
	 */
	private String mError;

	private StorageItemSelectionListener mSelectionListener;
	private DeviceSelectionListener mDeviceSelectionListener;
	/**
	 * Copy of the list from setStorageDevices, handed to the toolbar when the view is created;
	 * null until that method is called.
	 */
	private List<Backend.StorageDevice> mStorageDevices;


	/**
	 * Serializable so it can be stored in the argument Bundle under KEY_CONFIG.
	 */
	public static class FilepickerConfig implements Serializable {

		public enum SelectionLogic {
			NONE,
			SINGLE_FILE,
			MULTIPLE_FILES,
			FILES_AND_DIRECTORIES
		}

		public enum SelectionFilter {
			ALL,
			ONLY_PICTURES,
			ONLY_RAW_PICTURES
		}

		/**
		 * These defaults (no selection, all files, no folder creation) stay in force for any XML
		 * attribute that is left unset.
		 */
		public SelectionLogic mSelectionLogic = SelectionLogic.NONE;
		public SelectionFilter mSelectionFilter = SelectionFilter.ALL;
		public boolean mAllowDirCreate = false;
	}

	public FilepickerConfig getConfig() {
		return mFilepickerConfig;
	}

	public boolean hasChecked() {
		return mAdapter.hasChecked();
	}

	public List<Backend.StorageItem> getCheckedFiles() {
		return mAdapter.getCheckedFiles();
	}

	public void unselectAll() {
		mAdapter.unselectAll();
	}

	public Backend.StorageDevice getStorageDevice() {
		return getCurrentLocation().getStorageDevice();
	}

	/**
	 * Before the adapter has a location, this falls back to the argument location, which the XML
	 * discovery path in onCreateView updates.
	 */
	public Backend.StorageLocation getCurrentLocation() {
		if (mAdapter == null || mAdapter.getCurrentLocation() == null) {
			return getArguments().getParcelable(KEY_INITIAL_LOCATION);
		}
		return mAdapter.getCurrentLocation();
	}

	public interface StorageItemSelectionListener {
		void onHasCheckedChanged(boolean hasChecked);
	}

	public void registerSelectionListener(StorageItemSelectionListener listener) {
		mSelectionListener = listener;
	}

	public void deregisterSelectionListener() {
		mSelectionListener = null;
	}

	public interface DeviceSelectionListener {
		void onStorageDeviceSelected(Backend.StorageDevice storageDevice);
	}

	public void registerDeviceSelectionListener(DeviceSelectionListener listener) {
		mDeviceSelectionListener = listener;
	}

	public void deregisterDeviceSelectionListener() {
		mDeviceSelectionListener = null;
	}

	/**
	 * @param filepickerConfig Configure the fragment's behavior (multi/single select,
	 *                         directory chooser, only RAW-files selectable etc.)
	 * @param storageDevice    Device whose default location is opened
	 */
	public static FilePickerFragment newInstance(FilepickerConfig filepickerConfig, Backend.StorageDevice storageDevice) {
		return newInstance(filepickerConfig, storageDevice.getDefaultLocation());
	}

	/**
	 * @param filepickerConfig Configure the fragment's behavior (multi/single select,
	 *                         directory chooser, only RAW-files selectable etc.)
	 * @param location         Location to open
	 */
	public static FilePickerFragment newInstance(FilepickerConfig filepickerConfig, Backend.StorageLocation location) {
		// Config and location go into the arguments rather than fields because the framework keeps
		// arguments when it recreates the fragment.
		Bundle arguments = new Bundle();
		arguments.putSerializable(KEY_CONFIG, filepickerConfig);
		arguments.putParcelable(KEY_INITIAL_LOCATION, location);

		FilePickerFragment fragment = new FilePickerFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	public void loadLocation(Backend.StorageLocation location) {
		mAdapter.loadLocation(location);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Backend.onRequestPermissionsResult(getActivity(), requestCode, permissions, grantResults);
	}

	@Override
	public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(context, attrs, savedInstanceState);
		// An XML-declared fragment may have no arguments, so an empty Bundle is created for the
		// keys below.
		if (getArguments() == null) {
			setArguments(new Bundle());
		}

		// A config already in the arguments is kept, so the attributes are read only once.
		if (getArguments().containsKey(KEY_CONFIG)) {
			return;
		}

		// Tells onCreateView that it must discover a device and load its location itself.
		getArguments().putBoolean(KEY_FROM_XML, true);
		FilepickerConfig filepickerConfig = new FilepickerConfig();
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FilePickerFragment);
		// The checks run in order, so when several selection attributes are true the last one
		// wins: select_single_file and select_files_and_dirs both true gives
		// FILES_AND_DIRECTORIES. The two filter attributes work the same way.
		if (attributes.getBoolean(R.styleable.FilePickerFragment_select_single_file, false)) {
			filepickerConfig.mSelectionLogic = FilepickerConfig.SelectionLogic.SINGLE_FILE;
		}
		if (attributes.getBoolean(R.styleable.FilePickerFragment_select_multiple_files, false)) {
			filepickerConfig.mSelectionLogic = FilepickerConfig.SelectionLogic.MULTIPLE_FILES;
		}
		if (attributes.getBoolean(R.styleable.FilePickerFragment_select_files_and_dirs, false)) {
			filepickerConfig.mSelectionLogic = FilepickerConfig.SelectionLogic.FILES_AND_DIRECTORIES;
		}
		if (attributes.getBoolean(R.styleable.FilePickerFragment_select_only_pictures, false)) {
			filepickerConfig.mSelectionFilter = FilepickerConfig.SelectionFilter.ONLY_PICTURES;
		}
		if (attributes.getBoolean(R.styleable.FilePickerFragment_select_only_raw_pictures, false)) {
			filepickerConfig.mSelectionFilter = FilepickerConfig.SelectionFilter.ONLY_RAW_PICTURES;
		}
		// The default of false is overridden only when the attribute is present.
		if (attributes.hasValue(R.styleable.FilePickerFragment_allow_dir_create)) {
			filepickerConfig.mAllowDirCreate = attributes.getBoolean(R.styleable.FilePickerFragment_allow_dir_create, false);
		}
		attributes.recycle();

		getArguments().putSerializable(KEY_CONFIG, filepickerConfig);
		// onCreateView replaces this location once the first discovered device grants read access.
		getArguments().putParcelable(KEY_INITIAL_LOCATION, new DummyBackend.DummyStorageLocation());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The config must be read before the adapter is built, because the adapter is constructed
		// with it.
		mFilepickerConfig = (FilepickerConfig) getArguments().getSerializable(KEY_CONFIG);
		mInitialLocation = getArguments().getParcelable(KEY_INITIAL_LOCATION);

		if (savedInstanceState != null) {
			mError = savedInstanceState.getString(KEY_ERROR);
		}

		// Registering here routes onDeviceError for the initial device to this fragment; onDestroy
		// undoes it.
		mInitialLocation.getStorageDevice().registerListener(this);
		// Receives the same state that mAdapter.saveInstanceState wrote in onSaveInstanceState.
		mAdapter = new FileItemAdapter(getActivity(), mFilepickerConfig, savedInstanceState);

		// A new-folder dialog restored with the screen reports to the list shown again.
		if (savedInstanceState != null && !isHidden() && getActivity().getFragmentManager().findFragmentByTag(NewFolderFragment.TAG) != null) {
			onNewFolder();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The device keeps one listener: it is let go unless another fragment has taken it since.
		if (mInitialLocation.getStorageDevice().mDeviceListener == this) {
			mInitialLocation.getStorageDevice().deRegisterListener();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filepicker_fragment, container, false);

		// With an error remembered, the toolbar and list are not set up and no location is loaded.
		if (mError != null) {
			((TextView) view.findViewById(R.id.textview_backend_error_message)).setText(mError);
			view.findViewById(R.id.layout_backend_error).setVisibility(View.VISIBLE);
			return view;
		}

		FilePickerToolbar toolbar = view.findViewById(R.id.filepicker_fragment_toolbar);
		// The menu flags must be set here, before the view is attached, because the toolbar builds
		// its menu on attach.
		toolbar.setMenuState(mFilepickerConfig, mInitialLocation.getStorageDevice().needsClosing(), mAdapter.getViewHolderType());
		toolbar.setStorageDevices(mStorageDevices);
		toolbar.registerCallbacks(this);

		final ListGridView recyclerView = view.findViewById(R.id.listview_filepicker_fragment);
		recyclerView.setHasFixedSize(true);
		recyclerView.setAdapter(mAdapter);
		// The listener is registered before the first load so that callbacks from the load reach
		// this fragment.
		mAdapter.registerListener(this);

		// A recreated fragment reopens the location that onSaveInstanceState stored under
		// KEY_CURRENT_LOCATION rather than the initial one.
		mAdapter.loadLocation((savedInstanceState == null) ? mInitialLocation : (Backend.StorageLocation) savedInstanceState.getParcelable(KEY_CURRENT_LOCATION));

		// XML path: the first device found by the FILE_PRIMARY backend is asked for read access.
		// On success, its default location becomes the initial one. An empty list or a refused
		// permission leaves the current location as it is.
		if (getArguments().containsKey(KEY_FROM_XML)) {
			Backend.getInstance(Backend.Type.FILE_PRIMARY).discoverDevices(getActivity(), new Backend.BackendDiscoveryListener() {
				@Override
				public void onDiscoveredStorageDevices(List<Backend.StorageDevice> list) {
					if (list.isEmpty()) {
						return;
					}

					list.get(0).getPermission(getActivity(), Backend.StorageDevice.ACCESS.READ, new Backend.StorageDevice.StorageDevicePermissionListener() {
						@Override
						public void onPermissionResult(Backend.StorageDevice storageDevice, Backend.StorageDevice.ACCESS access, boolean success) {
							if (!success) {
								return;
							}

							mInitialLocation = storageDevice.getDefaultLocation();
							// Stored in the arguments too, so the getCurrentLocation fallback and
							// a recreated fragment both use the new location.
							getArguments().putParcelable(KEY_INITIAL_LOCATION, mInitialLocation);

							// mInitialLocation now points to this device, so onDestroy deregisters
							// from it.
							storageDevice.registerListener(FilePickerFragment.this);
							mAdapter.loadLocation(mInitialLocation);
						}
					});
				}

				@Override
				public void onRemovedStorageDevices(List<Backend.StorageDevice> list) {}
			});
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mAdapter.saveInstanceState(outState);
		// Comes from getCurrentLocation, so it is the initial argument location when the adapter
		// has loaded nothing yet.
		outState.putParcelable(KEY_CURRENT_LOCATION, getCurrentLocation());

		if (mError != null) {
			outState.putString(KEY_ERROR, mError);
		}
	}

	public void setStorageDevices(List<Backend.StorageDevice> storageDevices) {
		// Copied so that later changes to the caller's list do not reach it. The toolbar is
		// updated now if the view exists; otherwise it receives mStorageDevices in onCreateView.
		mStorageDevices = new ArrayList<Backend.StorageDevice>(storageDevices);
		if (getView() != null && getView().findViewById(R.id.filepicker_fragment_toolbar) != null) {
			((FilePickerToolbar) getView().findViewById(R.id.filepicker_fragment_toolbar)).setStorageDevices(storageDevices);
		}
	}

	@Override
	public void onStorageDeviceSelected(Backend.StorageDevice storageDevice) {
		if (mDeviceSelectionListener != null) {
			mDeviceSelectionListener.onStorageDeviceSelected(storageDevice);
		}
	}

	@Override
	public void onCloseConnection() {
		// Closes the device of the location currently shown, not necessarily the initial one.
		getStorageDevice().close();
		Toast.makeText(getActivity(), R.string.info_connection_closed, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNewFolder() {
		// Write access is requested only once a name is confirmed. On success, the sub-location is
		// created under the current location and the list moves into it. A refused permission or a
		// BackendException only shows a toast.
		NewFolderFragment.showDialog(getActivity().getFragmentManager(), new NewFolderFragment.OnNewFolderListener() {
			@Override
			public void onNewFolder(final String name) {
				getStorageDevice().getPermission(getActivity(), Backend.StorageDevice.ACCESS.WRITE, new Backend.StorageDevice.StorageDevicePermissionListener() {
					@Override
					public void onPermissionResult(Backend.StorageDevice storageDevice, Backend.StorageDevice.ACCESS access, boolean success) {
						if (!success) {
							Toast.makeText(getActivity(), R.string.error_create_folder_no_permissions, Toast.LENGTH_SHORT).show();
							return;
						}

						try {
							mAdapter.loadLocation(getCurrentLocation().createSubLocation(getActivity(), name));
						} catch (Backend.BackendException ex) {
							Toast.makeText(getActivity(), R.string.error_create_folder, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	@Override
	public void onSelectAll() {
		// Works as a toggle: when everything is selected it clears the selection, and otherwise,
		// including a partial selection, it selects everything.
		if (mAdapter.areAllSelected()) {
			mAdapter.unselectAll();
		} else {
			mAdapter.selectAll();
		}
	}

	@Override
	public void onViewTypeSelected(ListGridAdapter.ViewHolderType viewHolderType) {
		// Only the option for the other view stays visible: choosing LIST hides action_view_list
		// and shows action_view_grid.
		Menu viewMenu = ((Toolbar) getView().findViewById(R.id.filepicker_fragment_toolbar)).getMenu();
		viewMenu.findItem(R.id.action_view_list).setVisible(viewHolderType != ListGridAdapter.ViewHolderType.LIST);
		viewMenu.findItem(R.id.action_view_grid).setVisible(viewHolderType != ListGridAdapter.ViewHolderType.GRID);
		((ListGridView) getView().findViewById(R.id.listview_filepicker_fragment)).switchView(viewHolderType);
	}

	@Override
	public void onHasCheckedChange(boolean hasChecked) {
		if (mSelectionListener != null) {
			mSelectionListener.onHasCheckedChanged(hasChecked);
		}
	}

	@Override
	public void onLocationChanged(Backend.StorageLocation newLocation) {
		// Location changes can arrive when no view exists, and then there is no toolbar to update.
		if (getView() == null) {
			return;
		}
		((FilePickerToolbar) getView().findViewById(R.id.filepicker_fragment_toolbar)).setLocation(newLocation);
	}

	@Override
	public void onLoadingError(Backend.StorageLocation location, String message, Exception stacktrace) {
		// A loading error is handled as an error of the location's device.
		onDeviceError(location.getStorageDevice(), message, stacktrace);
	}

	@Override
	public void onDeviceError(Backend.StorageDevice storageDevice, String message, Exception stacktrace) {
		// The panel is shown now if a view exists. Setting mError also makes onCreateView show it
		// later, and the selection is cleared so that nothing stays checked.
		if (getView() != null) {
			((TextView) getView().findViewById(R.id.textview_backend_error_message)).setText(message);
			getView().findViewById(R.id.layout_backend_error).setVisibility(View.VISIBLE);
		}
		unselectAll();
		mError = message;
	}
}
