/*
 * Feeds a RecyclerView with the items of one storage location and tracks which rows the user has
 * checked. loadLocation asks a location to load itself with this adapter as the callback target.
 * The loader callbacks for loaded, added, updated and deleted items each take mSemaphore, work out
 * the affected position, and post the list change to the main looper, where the permit is
 * released. mChecked holds adapter positions rather than items, so it is remapped on inserts and
 * deletes and cleared when the list is replaced. View holders write checkbox toggles into mChecked
 * and tell the listener when the set goes from empty to non-empty or back.
 */
package com.belmedex.libfilepicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmedex.libfilepicker.FilePickerFragment.FilepickerConfig;
import com.belmedex.libfilepicker.listgridview.ListGridAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Interfaces the data in a ListGrid to be used in a RecyclerView
 */
public class FileItemAdapter extends ListGridAdapter<FileItemAdapter.StorageItemViewHolder> implements LocationLoader.LoaderCallbacks {
    /**
     * Callbacks to the hosting screen for location switches, changes of whether anything is
     * checked, and load failures for the shown or pending location.
     */
    public interface StorageItemListListener {
        void onLocationChanged(Backend.StorageLocation pNewLocation);

        void onHasCheckedChange(boolean pHasChecked);

        void onLoadingError(Backend.StorageLocation pStorageLocation, String pReason, Exception pE);
    }

    /**
     * Base holder that binds one item and its checkbox; the checkbox listener turns user toggles
     * into mChecked changes keyed by adapter position.
     */
    protected abstract class StorageItemViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {
        public Backend.StorageItem mStorageItem;
        public CheckBox mCheckbox;

        public StorageItemViewHolder(View itemView) {
            super(itemView);
            mCheckbox = itemView.findViewById(R.id.fileobject_checkbox);
            mCheckbox.setOnCheckedChangeListener(this);
        }

        /**
         * Hides the checkbox for unselectable items. The setChecked call can fire
         * onCheckedChanged, which then returns early because binding passes the value already held
         * in mChecked.
         */
        public void reset(final Backend.StorageItem pStorageItem, boolean pIsSelectableIfFile, boolean pIsChecked) {
            mStorageItem = pStorageItem;
            mCheckbox.setVisibility(pIsSelectableIfFile ? View.VISIBLE : View.GONE);
            mCheckbox.setChecked(pIsChecked);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // if this is not Visible, we should not have any events at all...
            // Nevertheless, if it happens, let it not cause any trouble
            if (mCheckbox.getVisibility() == View.GONE) {
                return;
            }
            int position = getAdapterPosition();
            // Binding calls setChecked with mChecked.contains(position), so this filters out
            // programmatic changes and lets only real user toggles continue.
            if (isChecked == mChecked.contains(position)) {
                // No change
                return;
            }
            boolean wasAlreadyChecked = hasChecked();
            // In SINGLE_FILE mode checking a second item first clears the others, so at most one
            // position stays in mChecked; unselectAll has reported "nothing checked", so the check
            // below is reported again.
            if (isChecked && wasAlreadyChecked && mFilepickerConfig.mSelectionLogic == FilepickerConfig.SelectionLogic.SINGLE_FILE) {
                unselectAll();
                wasAlreadyChecked = false;
            }
            if (isChecked) {
                mChecked.add(getAdapterPosition());
            } else {
                mChecked.remove(getAdapterPosition());
            }
            // Post the item refresh to the main looper
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    notifyItemChanged(getAdapterPosition());
                }
            });
            // Update the listener
            if (mListener != null && ((!isChecked && !hasChecked()) || (isChecked && !wasAlreadyChecked))) {
                mListener.onHasCheckedChange(isChecked);
            }
        }
    }

    /**
     * List row with a progress wheel shown while a thumbnail is pending, an icon and two-line
     * text; a tap on any of the three opens a directory or toggles a file's checkbox.
     */
    protected class ListStorageItemViewHolder extends StorageItemViewHolder {
        public View progressWheel;
        public ImageView icon;
        public TextView text;

        public ListStorageItemViewHolder(ViewGroup parent) {
            this(LayoutInflater.from(mContext).inflate(R.layout.filepickerfragment_fileobject_listitem, parent, false));
        }

        public ListStorageItemViewHolder(View itemView) {
            super(itemView);
            progressWheel = itemView.findViewById(R.id.fileobject_progress_wheel);
            icon = itemView.findViewById(R.id.fileobject_thumb);
            text = itemView.findViewById(R.id.fileobject_textinfo);
            text.setHorizontallyScrolling(true);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mStorageItem.getType() == Backend.StorageItem.ItemType.DIR) {
                        // Navigation only starts a load; the shown list is replaced later, when
                        // onLoadedLocation accepts the result.
                        loadLocation(mStorageItem.toStorageLocation());
                    } else {
                        // Files: toggle the checkbox
                        mCheckbox.toggle();
                    }
                }
            };
            progressWheel.setOnClickListener(listener);
            icon.setOnClickListener(listener);
            text.setOnClickListener(listener);
        }

        /**
         * Directories show only their name. Files get a second line with date and size, and either
         * part may be missing (null date, size -1); with no date only the size follows the
         * newline, and no comma is added.
         */
        private CharSequence formatFileName(Backend.StorageItem pStorageItem) {
            if (pStorageItem.getType() == Backend.StorageItem.ItemType.DIR) {
                return pStorageItem.getName();
            }
            String date = "";
            if (pStorageItem.getDate() != null) {
                date = mDateFormat.format(pStorageItem.getDate());
            }
            String size = "";
            if (pStorageItem.getSize() != -1) {
                size = Formatter.formatShortFileSize(mContext, pStorageItem.getSize());
            }
            String dateSize = date;
            if (!"".equals(date) && !"".equals(size)) {
                dateSize += ", ";
            }
            SpannableStringBuilder sb = new SpannableStringBuilder(pStorageItem.getName() + "\n" + dateSize + size);
            // For selectable files only the detail line is grayed; for unselectable ones the gray
            // starts at index 0 and covers the name too. The smaller text size always starts right
            // after the name, at the newline.
            sb.setSpan(new ForegroundColorSpan(Color.LTGRAY), isSelectable(pStorageItem) ? pStorageItem.getName().length() : 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new RelativeSizeSpan(0.8f), pStorageItem.getName().length(), sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        }

        @Override
        public void reset(Backend.StorageItem pStorageItem, boolean pIsSelectableIfFile, boolean pIsChecked) {
            super.reset(pStorageItem, pIsSelectableIfFile, pIsChecked);
            boolean showIcon = false;
            int placeholderId = 0;
            switch (pStorageItem.getType()) {
                case DIR:
                    showIcon = true;
                    placeholderId = R.drawable.multires_fileobject_dir;
                    break;
                case IMAGE:
                    showIcon = pStorageItem.isThumbLoaded();
                    placeholderId = R.drawable.multires_fileobject_unknown;
                    break;
                case RAW:
                    showIcon = pStorageItem.isThumbLoaded();
                    placeholderId = R.drawable.multires_fileobject_raw;
                    break;
                case OTHER:
                    showIcon = true;
                    placeholderId = R.drawable.multires_fileobject_unknown;
                    break;
                // Any other type, such as TBD, leaves showIcon false and so keeps the spinner.
                default:
                    placeholderId = R.drawable.multires_fileobject_unknown;
                    break;
            }
            progressWheel.setVisibility(showIcon ? View.GONE : View.VISIBLE);
            icon.setVisibility(showIcon ? View.VISIBLE : View.GONE);
            if (!showIcon) {
                // Clearing the drawable stops a recycled holder from showing the previous item's
                // image.
                icon.setImageDrawable(null);
            } else {
                if (pStorageItem.getThumbnail() != null) {
                    icon.setImageBitmap(pStorageItem.getThumbnail());
                } else {
                    icon.setImageDrawable(mContext.getResources().getDrawable(placeholderId));
                }
            }
            text.setText(formatFileName(pStorageItem));
        }
    }

    /**
     * Grid cell that reuses the list holder's views and click handling with a different layout,
     * showing only the name as text.
     */
    protected class GridStorageItemViewHolder extends ListStorageItemViewHolder {

        private int mPadding = (int) mContext.getResources().getDimension(R.dimen.grid_item_padding);

        public GridStorageItemViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(mContext).inflate(R.layout.filepickerfragment_fileobject_griditem, parent, false));
        }

        @Override
        public void reset(Backend.StorageItem pStorageItem, boolean pIsSelectableIfFile, boolean pIsChecked) {
            // Placeholders get inset and checked cells get a further inset. With mPadding 16, a
            // thumbnail unchecked gets 0, a placeholder unchecked 16 and a placeholder checked 16
            // + 8 = 24.
            int padding = 0;
            if (pStorageItem.getThumbnail() == null) {
                padding += mPadding;
            }
            if (pIsChecked) {
                padding += mPadding / 2;
            }
            icon.setPadding(padding, padding, padding, padding);
            super.reset(pStorageItem, pIsSelectableIfFile, pIsChecked);
            // The padding is set before super.reset, and the text after it, because super.reset
            // writes the two-line formatted text that is replaced here by the plain name.
            int color = Color.WHITE;
            if (pStorageItem.getType() != Backend.StorageItem.ItemType.DIR && !pIsSelectableIfFile) {
                color = Color.LTGRAY;
            }
            text.setTextColor(color);
            text.setText(pStorageItem.getName());
        }
    }

    private Context mContext;
    private FilepickerConfig mFilepickerConfig;
    private StorageItemListListener mListener;
    private List<Backend.StorageItem> mStorageItems = new ArrayList<>(0);
    /**
     * Positions into mStorageItems, not the items themselves; they must be shifted whenever the
     * list shifts and cleared when it is replaced.
     */
    private HashSet<Integer> mChecked = new HashSet<>();
    private LocationLoader mCurrentLoader;
    private Backend.StorageLocation mCurrentLocation;
    private Backend.StorageLocation mLocationBeingLoaded; // Not null only when a (new) location is being loaded. If null, no location is being loaded.
    private static DateFormat mDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    /**
     * One permit serializes the loader callbacks. Each holds it from its location check until its
     * posted change has run on the main thread, so the next callback's binary search sees the
     * updated list.
     */
    private Semaphore mSemaphore = new Semaphore(1);

    public FileItemAdapter(Context pContext, FilepickerConfig pFilepickerConfig, Bundle pSavedInstanceState) {
        super(pSavedInstanceState);
        mContext = pContext;
        mFilepickerConfig = pFilepickerConfig;
    }

    public void registerListener(FileItemAdapter.StorageItemListListener pListener) {
        mListener = pListener;
    }

    public Backend.StorageLocation getCurrentLocation() {
        return mCurrentLocation;
    }

    public boolean hasChecked() {
        return !mChecked.isEmpty();
    }

    public List<Backend.StorageItem> getCheckedFiles() {
        // Order follows HashSet iteration, not list order.
        List<Backend.StorageItem> result = new ArrayList<>(mChecked.size());
        for (int i : mChecked) {
            result.add(mStorageItems.get(i));
        }
        return result;
    }

    public void unselectAll() {
        boolean hadChecked = hasChecked();
        // Removing through the iterator avoids a ConcurrentModificationException while each
        // cleared row is refreshed.
        for (Iterator<Integer> it = mChecked.iterator(); it.hasNext(); ) {
            int checked = it.next();
            it.remove();
            notifyItemChanged(checked);
        }
        if (hadChecked && mListener != null) {
            mListener.onHasCheckedChange(false);
        }
    }

    public void selectAll() {
        // Works only in the two multi-selection modes. It checks every selectable item and
        // notifies the listener only when the set goes from empty to non-empty.
        if (mFilepickerConfig.mSelectionLogic != FilepickerConfig.SelectionLogic.MULTIPLE_FILES && mFilepickerConfig.mSelectionLogic != FilepickerConfig.SelectionLogic.FILES_AND_DIRECTORIES) {
            return;
        }
        boolean hadChecked = hasChecked();
        for (int i = 0; i < mStorageItems.size(); i++) {
            Backend.StorageItem item = mStorageItems.get(i);
            if (isSelectable(item)) {
                mChecked.add(i);
            }
        }
        notifyDataSetChanged();
        if (!hadChecked && hasChecked()) {
            if (mListener != null) {
                mListener.onHasCheckedChange(true);
            }
        }
    }

    public boolean areAllSelected() {
        if (mFilepickerConfig.mSelectionLogic != FilepickerConfig.SelectionLogic.MULTIPLE_FILES && mFilepickerConfig.mSelectionLogic != FilepickerConfig.SelectionLogic.FILES_AND_DIRECTORIES) {
            return false;
        }
        // Compares counts, so it depends on mChecked holding only selectable positions. Three
        // selectable items with three checked gives true; a list with no selectable items and
        // nothing checked also gives true.
        int selectableCount = 0;
        for (Backend.StorageItem item : mStorageItems) {
            if (isSelectable(item)) {
                selectableCount++;
            }
        }
        return selectableCount == mChecked.size();
    }


    /**
     * The NONE logic makes nothing selectable. Directories need FILES_AND_DIRECTORIES and are
     * never selectable under the ".." name. Images are excluded under ONLY_RAW_PICTURES, and OTHER
     * and TBD items need the ALL filter.
     */
    private boolean isSelectable(Backend.StorageItem pStorageItem) {
        switch (pStorageItem.getType()) {
            case DIR:
                return mFilepickerConfig.mSelectionLogic == FilepickerConfig.SelectionLogic.FILES_AND_DIRECTORIES && !pStorageItem.getName().equals("..");
            case IMAGE:
                return mFilepickerConfig.mSelectionLogic != FilepickerConfig.SelectionLogic.NONE && mFilepickerConfig.mSelectionFilter != FilepickerConfig.SelectionFilter.ONLY_RAW_PICTURES;
            case RAW:
                return mFilepickerConfig.mSelectionLogic != FilepickerConfig.SelectionLogic.NONE;
            case OTHER:
            case TBD:
                return mFilepickerConfig.mSelectionLogic != FilepickerConfig.SelectionLogic.NONE && mFilepickerConfig.mSelectionFilter == FilepickerConfig.SelectionFilter.ALL;
            default:
                return false;
        }
    }

    public void loadLocation(Backend.StorageLocation pLocation) {
        // The target is recorded before loading so that onLoadedLocation can drop results of
        // earlier requests.
        mLocationBeingLoaded = pLocation;
        pLocation.load(mContext, this);
    }

    @Override
    public void onLoadedLocation(LocationLoader pLoader) {
        mSemaphore.acquireUninterruptibly();
        final Backend.StorageLocation loadedLocation = pLoader.getLoadLocation();
        // If the user opens A and then B, and A finishes later, mLocationBeingLoaded is B and A's
        // list is discarded.
        if (!loadedLocation.equals(mLocationBeingLoaded)) {
            mSemaphore.release();
            return;
        }
        List<Backend.StorageItem> items = pLoader.getStorageItemList();
        // Add the .. entry for the parent location
        final List<Backend.StorageItem> newItemList = new ArrayList<>(items.size() + 1);
        // The parent entry is added only when a parent exists. The list is sorted with the
        // location's comparator because the item callbacks binary search it with that same
        // comparator.
        if (loadedLocation.getParent() != null) {
            newItemList.add(new ParentLocationStorageItem(loadedLocation));
        }
        newItemList.addAll(items);
        Collections.sort(newItemList, loadedLocation.getItemComparator());
        // post returns false when the main looper is exiting. The runnable then never runs, so the
        // permit is released here, or every later callback would block.
        if (!(new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean hadChecked = hasChecked();
                // The old checked positions refer to the old list; the listener is told afterwards
                // that the checked set emptied, if it had anything in it.
                mChecked.clear();
                mStorageItems = newItemList;
                mCurrentLocation = loadedLocation;
                // Kept for the thumbnail requests made in onBindViewHolder.
                mCurrentLoader = pLoader;
                mLocationBeingLoaded = null;
                notifyDataSetChanged();
                mSemaphore.release();
                if (mListener != null) {
                    mListener.onLocationChanged(mCurrentLocation);
                }
                if (mListener != null && hadChecked) {
                    mListener.onHasCheckedChange(false);
                }
            }
        }))) {
            mSemaphore.release();
        }
    }

    @Override
    public void onUpdatedStorageItem(final Backend.StorageItem pStorageItem) {
        mSemaphore.acquireUninterruptibly();
        // Updates for items of any location other than the shown one are ignored.
        if (!pStorageItem.getStorageLocation().equals(mCurrentLocation)) {
            mSemaphore.release();
            return;
        }
        // A negative result means the item moved in the sort order since it was listed (a camera
        // item's type arrives late), so the same object is looked up, or it was removed.
        int found = Collections.binarySearch(mStorageItems, pStorageItem, pStorageItem.getStorageLocation().getItemComparator());
        // The fallback compares object identity, so it finds the item even when its sort key no
        // longer matches its slot.
        for (int i = 0; found < 0 && i < mStorageItems.size(); i++) {
            found = mStorageItems.get(i) == pStorageItem ? i : found;
        }
        final int pos = found;
        if (pos < 0) {
            mSemaphore.release();
            return;
        }
        if (!(new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A resolved type can make an item unselectable, so its check is dropped before
                // the row is refreshed.
                if (!isSelectable(pStorageItem)) {
                    mChecked.remove(pos);
                }
                mStorageItems.set(pos, pStorageItem);
                notifyItemChanged(pos);
                mSemaphore.release();
            }
        }))) {
            mSemaphore.release();
        }
    }
    @Override
    public void onAddedStorageItem(final Backend.StorageItem pStorageItem) {
        mSemaphore.acquireUninterruptibly();
        if (!pStorageItem.getStorageLocation().equals(mCurrentLocation)) {
            mSemaphore.release();
            return;
        }
        try { Thread.sleep(100); } catch(Exception ex) {}
        // binarySearch returns -(insertionPoint) - 1 for an absent item, and negating gives the
        // insertion point: -4 becomes 3. An item that compares equal to a listed one gives a
        // result of 0 or more, which turns negative, and the add is ignored.
        int pos = Collections.binarySearch(mStorageItems, pStorageItem, pStorageItem.getStorageLocation().getItemComparator());
        pos = -(pos + 1);
        if (pos < 0) {
            mSemaphore.release();
            return;
        }
        final int insertPos = pos;
        if (!(new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mStorageItems.add(insertPos, pStorageItem);
                // Checked positions at or after the insert shift up by one: inserting at 2 turns
                // {1, 2, 5} into {1, 3, 6}.
                HashSet<Integer> oldChecked = mChecked;
                mChecked = new HashSet<Integer>();
                for (int oldValue : oldChecked) {
                    mChecked.add(oldValue + (oldValue >= insertPos ? 1 : 0));
                }
                notifyItemInserted(insertPos);
                mSemaphore.release();
            }
        }))) {
            mSemaphore.release();
        }
    }
    @Override
    public void onDeletedStorageItem(final Backend.StorageItem pStorageItem) {
        mSemaphore.acquireUninterruptibly();
        if (!pStorageItem.getStorageLocation().equals(mCurrentLocation)) {
            mSemaphore.release();
            return;
        }
        // The deleted item is located by the comparator; when no match is found, nothing changes.
        final int pos = Collections.binarySearch(mStorageItems, pStorageItem, pStorageItem.getStorageLocation().getItemComparator());
        if (pos < 0) {
            mSemaphore.release();
            return;
        }
        if (!(new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mStorageItems.remove(pos);
                // The removed position is dropped and later ones shift down: deleting at 2 turns
                // {1, 2, 5} into {1, 4}.
                HashSet<Integer> oldChecked = mChecked;
                mChecked = new HashSet<Integer>();
                for (int oldValue : oldChecked) {
                    if (oldValue != pos) {
                        mChecked.add(oldValue + (oldValue > pos ? -1 : 0));
                    }
                }
                notifyItemRemoved(pos);
                mSemaphore.release();
            }
        }))) {
            mSemaphore.release();
        }
    }

    @Override
    public void onLoadingError(final Backend.StorageLocation pLocation, final String pReason, final Exception pE) {
        // Errors are reported only for the location being shown or the one being loaded; errors
        // from stale loads are dropped. A load still pending for another location goes on.
        if (!pLocation.equals(mCurrentLocation) && !pLocation.equals(mLocationBeingLoaded)) {
            return;
        }
        // Clearing the pending location ends the failed load; mCurrentLocation and the shown list
        // stay as they were.
        if (pLocation.equals(mLocationBeingLoaded)) {
            mLocationBeingLoaded = null;
        }
        if (mListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onLoadingError(pLocation, pReason, pE);
                }
            });
        }
    }

    // Implementation of ListGridAdapter
    @Override
    public StorageItemViewHolder onCreateViewHolder(ViewGroup pParent, ViewHolderType pHolderType) {
        // Every holder type other than GRID gets the list row.
        switch (pHolderType) {
            case GRID:
                return new GridStorageItemViewHolder(pParent);
            case LIST:
            default:
                return new ListStorageItemViewHolder(pParent);
        }
    }

    @Override
    public void onBindViewHolder(StorageItemViewHolder holder, int position) {
        // Thumbnails are requested lazily, only for rows actually bound. Before the first load the
        // list is empty, so no bind reaches mCurrentLoader while it is null.
        Backend.StorageItem item = mStorageItems.get(position);
        holder.reset(item, isSelectable(item), mChecked.contains(position));
        if (!item.isThumbLoaded()) {
            mCurrentLoader.loadThumbnail(item);
        }
    }

    @Override
    public int getItemCount() {
        return mStorageItems.size();
    }
}
