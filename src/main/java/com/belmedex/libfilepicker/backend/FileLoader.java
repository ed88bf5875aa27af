package com.belmedex.libfilepicker.backend;

import android.content.Context;
import android.os.FileObserver;
import android.webkit.MimeTypeMap;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.Backend.StorageItem;
import com.belmedex.libfilepicker.Backend.StorageItem.ItemType;
import com.belmedex.libfilepicker.Backend.Type;
import com.belmedex.libfilepicker.LocationLoader;
import com.belmedex.libfilepicker.R;
import com.belmedex.libfilepicker.backend.FileBackend.FileItem;
import com.belmedex.libfilepicker.backend.FileBackend.FileLocation;
import com.belmedex.libfilepicker.backend.StorageVolumeBackend.StorageVolumeItem;
import com.belmedex.libfilepicker.backend.StorageVolumeBackend.StorageVolumeLocation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileLoader extends LocationLoader  {
	private FixedFileObserver mDirObserver;
	
	public FileLoader(Context context, Backend.StorageLocation location) {
		super(context, location);
	}
	
	// #################################################################################################################
	// # Helper methods
	// #################################################################################################################
	private ItemType getType(File file) {
		ItemType type;
		String extension, mimeType;
		int i;
		//parse file extension
		extension = "";
		// lastIndexOf gives -1 when there is no dot, leaving the extension empty; for
		// "photo.tar.jpg" only "jpg" is used.
		i = file.getName().lastIndexOf('.');
		if(i >= 0) extension = file.getName().substring(i+1);
		mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		// Directories are checked first so a directory whose name ends in an image extension is
		// still typed DIR.
		if(file.isDirectory()) {
			//it is a directory
			type = ItemType.DIR;
		}
		else if (ThumbnailLoader.isRaw(extension)){
			//it is a raw image
			type = ItemType.RAW;
		}
		else if (mimeType != null && mimeType.startsWith("image/")){
			//it is an image
			type = ItemType.IMAGE;
		}
		else {
			//it is an unknown file
			type = ItemType.OTHER;
		}
		return type;
	}
	
	
	// #################################################################################################################
	// # AsyncTaskLoader methods
	// #################################################################################################################
	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		
		// Start file system observer
		if(mDirObserver == null) mDirObserver = new DirectoryObserver((FileLocation) mLoadLocation);
		mDirObserver.startWatching();
		
		// load if we have no result yet or the content has changed
    	if(mStorageItemList == null || takeContentChanged()) {
    		forceLoad();
    	}
	}
	
	@Override
	public List<StorageItem> loadInBackground() {
    	
		// Clearing the list first makes observer events during the load return early instead of
		// editing a list about to be replaced.
		mStorageItemList = null;
		List<StorageItem> tmpItemList;
		File allFiles[];
		//get list of all files and directories
		allFiles = ((FileBackend.FileLocation) mLoadLocation).getDirFile().listFiles();
		//exit if the directory could not be listed
		if(allFiles == null) {
			// Returning null leaves mStorageItemList null, so the next onStartLoading triggers a
			// fresh load and the observer ignores events meanwhile.
			callOnLoadingError(getContext().getResources().getString(R.string.error_loading), new Exception());
			return null;
		}
		//construct StorageItem list
    	tmpItemList = new ArrayList<StorageItem>(allFiles.length);
    	for(File f: allFiles) {
    		//construct FileItem object
    		FileItem item;
    		// The item subclass follows the device's backend type, so the location cast must match
    		// it or a ClassCastException follows.
    		if(mLoadLocation.getStorageDevice().getBackendType() == Type.STORAGEVOLUME) {
    			item = new StorageVolumeItem((StorageVolumeLocation) mLoadLocation, f);
    		}
    		else {
    			item = new FileItem((FileLocation) mLoadLocation, f);
    		}
    		//set ItemType
    		item.setType(getType(f));
    		//add file to the list
    		tmpItemList.add(item);
    	}
    
    	// Done! Return the result 
        mStorageItemList = tmpItemList;
        
        // Report the new list if it is valid
        reportNowIfValid();
        
        return tmpItemList;
	}
	
	@Override 
	protected void onReset() {
		super.onReset();
		
		// Stop observer
        if(mDirObserver != null) mDirObserver.stopWatching();
        // Dropping the reference ensures a later start watches the current location instead of a
        // stopped observer.
        mDirObserver = null;
	}
	
	// #################################################################################################################
	// # Helper class: DirectoryObserver
	// #################################################################################################################
	public class DirectoryObserver extends FixedFileObserver {
		// *************************************************************************************************************
		// * Observed patterns
		// *************************************************************************************************************
		private static final int NEWFILE_PATTERN = FileObserver.CREATE | FileObserver.MOVED_TO;
		private static final int REMOVEDFILE_PATTERN = FileObserver.DELETE | FileObserver.MOVED_FROM;
		private static final int UPDATEDFILE_PATTERN = FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE;
		/**
		 * The observer mask is the union of all three patterns, so any event outside it is
		 * filtered out at the top of onEvent.
		 */
		private static final int OBSERVER_PATTERN = NEWFILE_PATTERN | REMOVEDFILE_PATTERN | UPDATEDFILE_PATTERN;
		
		// *************************************************************************************************************
		// * Fields
		// *************************************************************************************************************
		private final FileLocation mObservedLocation;
		
		// *************************************************************************************************************
		// * Methods
		// *************************************************************************************************************
		@Override
		public synchronized void onEvent(int event, String path) {
			//return on unknown events or events without a path
			if(path == null || (event & OBSERVER_PATTERN) == 0 ) return;
			//return on missing file list; a reload may reset or replace it meanwhile, so the list is
			//read once
			List<StorageItem> itemList = mStorageItemList;
			if(itemList == null) return;
			//construct File object for the changed file
			File eventFile = new File(mObservedLocation.getDirFile(), path);
			//construct FileItem for the changed file
			FileItem changedItem = null;
			// MOVED_TO is in both the new-file and update patterns, so a moved-in file is handled
			// as a create; only a pure CLOSE_WRITE reaches the update branch.
			boolean mayUpdate = (event & UPDATEDFILE_PATTERN) != 0;
			boolean isDelete = (event & REMOVEDFILE_PATTERN) != 0;
			boolean isCreate = (event & NEWFILE_PATTERN) != 0;
			// Create takes precedence over update and delete because only one of the three
			// branches below runs per event.
			if(isCreate) {
				//Construct new file item of changed file
				if(mObservedLocation.getStorageDevice().getBackendType() == Type.STORAGEVOLUME) {
					changedItem = new StorageVolumeItem(
							(StorageVolumeLocation) mObservedLocation, eventFile);
				}
				else {
					changedItem = new FileItem(mObservedLocation, eventFile);
				}
				changedItem.setType(getType(eventFile));
			}
			else {
				//search for a file item for the changed file
			   for(StorageItem cur: itemList) {
					// Items are matched by File equality, which compares abstract paths, so the
					// event path must be resolved against the same directory the list was built
					// from.
					if(((FileItem) cur).getFile().equals(eventFile)) {
						changedItem = (FileItem) cur;
						break;
					}
				}
			   // Update and delete events for files not in the current list are ignored rather
			   // than added, so the list never gains items from a non-create event.
			   if(changedItem == null) return; //file to update not found in the current list
			}
			
			//files has been added to directory (this also includes rename/move)
			if(isCreate) {
				//add new file to itemlist
				itemList.add(changedItem);
				callOnAddedStorageItem(changedItem);
			}
			//update marker
			else if(mayUpdate) {
				callOnUpdatedStorageItem(changedItem);
			}
			//file(s) has been deleted from directory (this also includes rename/move)
			else if(isDelete) {
				//remove file from itemlist
				itemList.remove(changedItem);
				callOnDeletedStorageItem(changedItem);
			}
		}
		
		// *************************************************************************************************************
		// * Constructor
		// *************************************************************************************************************
		public DirectoryObserver(FileLocation location) {
			// The watched path is fixed at construction; a loader pointed elsewhere needs a new
			// observer.
			super(location.getDirFile().getPath(), OBSERVER_PATTERN);
			//save observed location
			mObservedLocation = location;
		}
	}
}
