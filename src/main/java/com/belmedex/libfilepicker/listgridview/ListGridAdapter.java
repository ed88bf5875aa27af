package com.belmedex.libfilepicker.listgridview;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base class for all data adapters used in file- and directory list.<br>
 * It provides basic functionality that is needed to support both views: list and grid.
 */
public abstract class ListGridAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Persisted under KEY_VIEWTYPE and shared by every item, so all rows use one holder kind at a
	 * time.
	 */
	private ViewHolderType mViewHolderType;

	protected static final String KEY_VIEWTYPE = "KEY_VIEWTYPE";

	/**
	 * @param savedInstanceState
	 * 		the data to restore adapters last state
	 */
	public ListGridAdapter(Bundle savedInstanceState) {
		// A missing bundle or key falls back to LIST, which is also the first-launch state.
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_VIEWTYPE))
			mViewHolderType = (ViewHolderType) savedInstanceState.getSerializable(KEY_VIEWTYPE);
		else
			mViewHolderType = ViewHolderType.LIST;
	}

	/**
	 * Stores the current adapters state in the given bundle.<br>
	 * Call this in {@link android.app.Activity#onSaveInstanceState(Bundle)} if you use this adapter.
	 *
	 * @param savedInstanceState
	 * 		the data to restore adapters last state
	 */
	public void saveInstanceState(Bundle savedInstanceState) {
		// The enum is stored as a Serializable, so the constructor can read it back under the same
		// key.
		savedInstanceState.putSerializable(KEY_VIEWTYPE, mViewHolderType);
	}

	/**
	 * Implement this method to create your view holders
	 *
	 * @param viewGroup
	 * 		The view group.
	 * @param viewHolderType
	 * 		Used to determine which {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} needs to be created. Either
	 * 		{@link ListGridAdapter.ViewHolderType#LIST} or {@link ListGridAdapter.ViewHolderType#GRID}
	 * @return the {@link androidx.recyclerview.widget.RecyclerView.ViewHolder} that you need for the given viewholder type
	 */
	protected abstract VH onCreateViewHolder(ViewGroup viewGroup, ViewHolderType viewHolderType);

	@Override
	public VH onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Reverses getItemViewType. The int is always an ordinal produced by this class, so it
		// stays inside values().
		return onCreateViewHolder(viewGroup, ViewHolderType.values()[viewType]);
	}

	@Override
	public int getItemViewType(int position) {
		// Every position reports the same type. Changing mViewHolderType makes RecyclerView create
		// new holders only after a data-set change notification.
		return mViewHolderType.ordinal();
	}

	/**
	 * Used by {@link ListGridView} to switch to the right layout manager.
	 *
	 * @return the currently used {@link com.belmedex.libfilepicker.listgridview.ListGridAdapter.ViewHolderType}
	 */
	public ViewHolderType getViewHolderType() {
		return mViewHolderType;
	}

	/**
	 * Internally used by {@link ListGridView#switchView(ViewHolderType)}. Do not call manually.
	 *
	 * @param type
	 * 		the new adapter type to switch to.
	 */
	public void setViewHolderType(ViewHolderType type) {
		// Only updates the field. ListGridView.switchView notifies the adapter and swaps the
		// layout manager to match.
		mViewHolderType = type;
	}

	public enum ViewHolderType {
		LIST, GRID
	}
}
