package com.belmedex.libfilepicker.listgridview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmedex.libfilepicker.R;

/**
 * Extends {@link androidx.recyclerview.widget.RecyclerView} to make it display a list- or grid-view, depending on the
 * adapter type.<br><br>
 *
 * It can handle all adapters of the type {@link com.belmedex.libfilepicker.listgridview.ListGridAdapter}
 */
public class ListGridView extends RecyclerView {

	private ItemDecoration mDecoration;

	public ListGridView(Context context) {
		super(context);
	}

	public ListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * {@inheritDoc}<br>
	 * This {@link ListGridView} can only handle Adapters, that extend {@link ListGridAdapter}
	 *
	 * @param adapter
	 * 		instance of ListGridAdapter
	 * @throws IllegalArgumentException
	 * 		if adapter is not instance of ListGridAdapter
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		// Both the layout manager choice and onMeasure cast the adapter to ListGridAdapter, so any
		// other type is rejected up front.
		if(!(adapter instanceof ListGridAdapter))
			throw new IllegalArgumentException("Adapter for ListGridView must be instance of ListGridAdapter!");

		ListGridAdapter listGridAdapter = (ListGridAdapter) adapter;

		// The layout manager matching the adapter's restored type is installed before the adapter
		// is attached.
		resetLayoutManager(listGridAdapter.getViewHolderType());

		super.setAdapter(adapter);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		super.onMeasure(widthSpec, heightSpec);

		if(getAdapter() == null)
			return;

		// The span count follows the current width. For example, 1000 px wide with 20 px padding
		// on each side and a 300 px minimum item width gives 960 / 300 = 3 columns.
		if(((ListGridAdapter) getAdapter()).getViewHolderType() == ListGridAdapter.ViewHolderType.GRID) {
			GridLayoutManager layoutManager = (GridLayoutManager) getLayoutManager();
			layoutManager.setSpanCount(calcSpanCount());
		}
	}

	private int calcSpanCount() {
		// The result is never below 1. Before the first layout the width is 0, and a
		// GridLayoutManager needs at least one span.
		return Math.max(1, (getWidth() - getPaddingLeft() - getPaddingRight()) / (int) getResources().getDimension(R.dimen.min_grid_item_width));
	}

	/**
	 * Internally used method that resets the installed LayoutManager and corresponding ItemDecoration. <br>
	 * For ViewHolderType.LIST it installs a LinearLayoutManager and no ItemDecoration. <br>
	 * For ViewHolderType.GRID it installs a GridLayoutManager and adds an ItemDecoration to provide correct item margins
	 * for the grid layout.
	 *
	 * @param viewHolderType
	 * 		the viewholder type that needs to be supported
	 * @throws IllegalArgumentException
	 * 		if viewHolderType is null
	 */
	private void resetLayoutManager(ListGridAdapter.ViewHolderType viewHolderType) {
		if(viewHolderType == null) {
			throw new IllegalArgumentException("ViewHolderType cannot be null!");
		}

		switch(viewHolderType) {
			case LIST:
				setLayoutManager(new LinearLayoutManager(getContext()));
				// Any grid decoration is dropped so list rows get no grid offsets.
				if(mDecoration != null)
					removeItemDecoration(mDecoration);
				mDecoration = null;
				break;
			case GRID:
				setLayoutManager(new GridLayoutManager(getContext(), calcSpanCount()));
				// The previous decoration is removed first, so repeated switches to GRID do not
				// stack offsets.
				if(mDecoration != null)
					removeItemDecoration(mDecoration);
				mDecoration = new ItemDecoration() {
					@Override
					public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
						// Reset first, because RecyclerView reuses the Rect across calls.
						outRect.set(0, 0, 0, 0);

						if(!(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)
								|| !(parent.getLayoutManager() instanceof GridLayoutManager)) {
							throw new IllegalStateException("ItemDecoration only works with GridLayoutManager!");
						}

						int position = parent.getChildAdapterPosition(view);

						GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();

						// Every item except those in the first row gets a 5 px top gap. This check
						// assumes each item fills exactly one span.
						if(position >= layoutManager.getSpanCount())
							outRect.top = 5;
						// Items after the first column get a 5 px left gap, so there is spacing
						// between columns but none at the outer edges.
						if(((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex() > 0)
							outRect.left = 5;
					}
				};
				addItemDecoration(mDecoration);
				break;
		}
	}

	/**
	 * Sets this view to either list- or grid-view, depending on the provided viewHolderType.
	 *
	 * @param viewHolderType the viewholder type that needs to be supported.
	 */
	public void switchView(ListGridAdapter.ViewHolderType viewHolderType) {
		// The layout manager is replaced before the adapter is notified, so the rebind happens
		// under the new layout.
		resetLayoutManager(viewHolderType);

		ListGridAdapter adapter = (ListGridAdapter) getAdapter();
		if(adapter.getViewHolderType() != viewHolderType) {
			adapter.setViewHolderType(viewHolderType);
			// A full data-set change is needed here because every item's view type changes at
			// once.
			adapter.notifyDataSetChanged();
		}
	}
}
