/*
 * A Toolbar that puts its own title TextView and navigation ImageButton into
 * android.widget.Toolbar's private fields through reflection. This lets the title be ellipsized at
 * its start and the navigation button show the device name drawn as an image. setMenuState stores
 * which menu items are visible, and onAttachedToWindow applies those flags when it inflates the
 * menu. Clicking the navigation button opens a popup of the devices passed to setStorageDevices.
 * That choice and every menu action are forwarded to the registered Callbacks; with none
 * registered, they are dropped.
 */
package com.belmedex.libfilepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toolbar;

import com.belmedex.libfilepicker.listgridview.ListGridAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class FilePickerToolbar extends Toolbar implements Toolbar.OnMenuItemClickListener, View.OnClickListener {

	/**
	 * These flags are read only in onAttachedToWindow, so changing them after attach has no effect
	 * until the next attach.
	 */
	private boolean mMenuDirCreate = false;
	private boolean mMenuSelectAll = false;
	private boolean mMenuConnClose = false;
	/**
	 * This is the view type the menu offers to switch to, which is the opposite of the one shown.
	 */
	private ListGridAdapter.ViewHolderType mMenuViewTypeShow = ListGridAdapter.ViewHolderType.GRID;

	private ImageButton mNavButtonView;
	private TextView mTitleTextView;

	/**
	 * Popup item ids are indexes into this list, and onClick maps them back through it.
	 */
	private List<Backend.StorageDevice> mStorageDevices = new ArrayList<>();

	private Callbacks mCallbacks;

	public interface Callbacks {
		void onStorageDeviceSelected(Backend.StorageDevice storageDevice);
		void onCloseConnection();
		void onNewFolder();
		void onSelectAll();
		void onViewTypeSelected(ListGridAdapter.ViewHolderType viewHolderType);
	}

	public void registerCallbacks(Callbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void deregisterCallbacks() {
		mCallbacks = null;
	}

	public FilePickerToolbar(Context context) {
		super(context);
		initFields();
	}

	public FilePickerToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFields();
	}

	public FilePickerToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initFields();
	}

	public FilePickerToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initFields();
	}

	/**
	 * Replaces the toolbar's private title and navigation views via reflection
	 */
	private void initFields() {
		mTitleTextView = new TextView(getContext());
		mTitleTextView.setSingleLine();
		// Ellipsizing at the start keeps the end of the location name visible when it is too long.
		mTitleTextView.setEllipsize(TextUtils.TruncateAt.START);
		mTitleTextView.setTextColor(Color.WHITE);
		mTitleTextView.setTextAppearance(getContext(), android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
		LayoutParams titleParams = generateDefaultLayoutParams();

		mNavButtonView = new ImageButton(getContext(), null, 0, 0);
		LayoutParams navParams = generateDefaultLayoutParams();
		navParams.gravity = Gravity.START|Gravity.CENTER_VERTICAL;

		try {
			Field mTitleTextViewField = Toolbar.class.getDeclaredField("mTitleTextView");
			Field mNavButtonViewField = Toolbar.class.getDeclaredField("mNavButtonView");
			Field mViewTypeField = LayoutParams.class.getDeclaredField("mViewType");
			Field mViewTypeSystemField = LayoutParams.class.getDeclaredField("SYSTEM");

			// Set fields accessible
			mTitleTextViewField.setAccessible(true);
			mNavButtonViewField.setAccessible(true);
			mViewTypeField.setAccessible(true);
			mViewTypeSystemField.setAccessible(true);

			mTitleTextViewField.set(this, mTitleTextView);
			mNavButtonViewField.set(this, mNavButtonView);
			// Each params object gets the value of the SYSTEM field written into its mViewType
			// field.
			mViewTypeField.set(titleParams, mViewTypeSystemField.get(titleParams));
			mViewTypeField.set(navParams, mViewTypeSystemField.get(navParams));
		} catch (Exception ex) {
			throw new Error();
		}

		mNavButtonView.setLayoutParams(navParams);
		mNavButtonView.setOnClickListener(this);

		// The views are added only after the reflection, so the Toolbar's fields already refer to
		// them.
		addView(mTitleTextView, titleParams);
		addView(mNavButtonView, navParams);
	}

	public void setMenuState(FilePickerFragment.FilepickerConfig filepickerConfig, boolean connectionAvailable, ListGridAdapter.ViewHolderType currentViewType) {
		mMenuDirCreate = filepickerConfig.mAllowDirCreate;
		// Select-all is offered only for the two modes that allow more than one checked item.
		mMenuSelectAll = filepickerConfig.mSelectionLogic == FilePickerFragment.FilepickerConfig.SelectionLogic.MULTIPLE_FILES
				|| filepickerConfig.mSelectionLogic == FilePickerFragment.FilepickerConfig.SelectionLogic.FILES_AND_DIRECTORIES;
		mMenuConnClose = connectionAvailable;
		// The other type is offered: a current LIST offers GRID, and any other value offers LIST.
		mMenuViewTypeShow = (currentViewType == ListGridAdapter.ViewHolderType.LIST) ? ListGridAdapter.ViewHolderType.GRID : ListGridAdapter.ViewHolderType.LIST;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// The menu is inflated on attach, so setMenuState must be called before the view is
		// attached for its flags to count; a menu from an earlier attach is dropped first.
		getMenu().clear();
		inflateMenu(R.menu.menu_filepicker_fragment_toolbar);
		// Each item's visibility follows the matching flag stored by setMenuState.
		getMenu().findItem(R.id.action_new_folder).setVisible(mMenuDirCreate);
		getMenu().findItem(R.id.action_view_list).setVisible(mMenuViewTypeShow==ListGridAdapter.ViewHolderType.LIST);
		getMenu().findItem(R.id.action_view_grid).setVisible(mMenuViewTypeShow==ListGridAdapter.ViewHolderType.GRID);
		getMenu().findItem(R.id.action_select_all).setVisible(mMenuSelectAll);
		getMenu().findItem(R.id.action_close_connection).setVisible(mMenuConnClose);

		setOnMenuItemClickListener(this);
		setTitleTextColor(Color.WHITE);
		setNavigationContentDescription("Select storage device");
	}

	public void setLocation(Backend.StorageLocation location) {
		mTitleTextView.setText(location.getLocationName());

		// The device name plus ":" is drawn at 10% alpha with 10 px of padding on each side. The
		// temporary view is never attached, so it is measured unconstrained and laid out by hand
		// before being drawn into a bitmap of exactly its measured size.
		TextView tmpTextView = new TextView(getContext());
		tmpTextView.setAlpha(0.10f);
		tmpTextView.setText(location.getStorageDevice().getName()+":");
		tmpTextView.setPadding(10, 0, 10, 0);
		tmpTextView.setTextAppearance(getContext(), android.R.style.TextAppearance_Material_Widget_ActionBar_Title);
		// Set after the text appearance, which would replace it.
		tmpTextView.setTextColor(Color.WHITE);
		tmpTextView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		tmpTextView.layout(0, 0, tmpTextView.getMeasuredWidth(), tmpTextView.getMeasuredHeight());

		Bitmap textViewBitmap = Bitmap.createBitmap(tmpTextView.getMeasuredWidth(), tmpTextView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		tmpTextView.draw(new Canvas(textViewBitmap));
		mNavButtonView.setImageDrawable(new BitmapDrawable(getResources(), textViewBitmap));
		mNavButtonView.setBackgroundResource(R.drawable.multires_select_device);
		// The button is made 40 px taller than the text so the selector background has room around
		// the label.
		mNavButtonView.getLayoutParams().height = tmpTextView.getMeasuredHeight() + 40;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// When the title's first line is ellipsized, the device label is removed to give the title
		// space. It stays removed until setLocation draws it again.
		if (mTitleTextView.getLayout().getEllipsisCount(0) > 0 && mNavButtonView.getDrawable() != null) {
			mNavButtonView.setImageDrawable(null);
		}
	}

	public void setStorageDevices(List<Backend.StorageDevice> devices) {
		// A null list clears the devices; any other list is copied, so the caller's later changes
		// do not reach it.
		if (devices == null) {
			mStorageDevices.clear();
		} else {
			mStorageDevices = new ArrayList<>(devices);
		}
	}

	@Override
	public void onClick(View v) {
		ContextThemeWrapper devicePopupContext = new ContextThemeWrapper(getContext(), android.R.style.Theme_Light);
		final PopupMenu devicePopup = new PopupMenu(devicePopupContext, mNavButtonView);
		// A disabled header sits in group 0, and the devices go in group 1 with their list index
		// as the item id.
		devicePopup.getMenu().add(0, -1, 0, "Select storage device:");
		devicePopup.getMenu().setGroupEnabled(0, false);

		for (int position = 0; position < mStorageDevices.size(); ++position) {
			devicePopup.getMenu().add(1, position, 0, mStorageDevices.get(position).getName());
		}

		devicePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (mCallbacks != null) {
					mCallbacks.onStorageDeviceSelected(mStorageDevices.get(item.getItemId()));
				}
				return true;
			}
		});
		devicePopup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Each action is handled only when callbacks are registered; otherwise false is returned
		// to report that the item was not consumed.
		int itemId = item.getItemId();
		if (itemId == R.id.action_close_connection && mCallbacks != null) {
			mCallbacks.onCloseConnection();
		} else if (itemId == R.id.action_new_folder && mCallbacks != null) {
			mCallbacks.onNewFolder();
		} else if (itemId == R.id.action_view_list && mCallbacks != null) {
			mCallbacks.onViewTypeSelected(ListGridAdapter.ViewHolderType.LIST);
		} else if (itemId == R.id.action_view_grid && mCallbacks != null) {
			mCallbacks.onViewTypeSelected(ListGridAdapter.ViewHolderType.GRID);
		} else if (itemId == R.id.action_select_all && mCallbacks != null) {
			mCallbacks.onSelectAll();
		} else {
			return false;
		}
		return true;
	}

}
