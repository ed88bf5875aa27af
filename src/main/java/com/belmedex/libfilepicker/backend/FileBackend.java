/*
 * Exposes the device filesystem as picker storage. discoverDevices builds a device for the primary
 * external storage directory and, when the constructor flag is set, one per secondary root found
 * by getExternalRootDirs. It then replaces matching entries in the shared discovered list and
 * reports them. Each device roots FileLocations, which list through a FileLoader, create folders
 * and store files by rename or copy, while FileItems wrap single files. Thumbnails load on a
 * HandlerThread started in the constructor, and permission requests park their listeners in a
 * static map keyed by a per-device request code until the result arrives.
 */
package com.belmedex.libfilepicker.backend;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.LocationLoader;
import com.belmedex.libfilepicker.ParentLocationStorageItem;
import com.belmedex.libfilepicker.Backend.StorageItem.ItemType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FileBackend extends Backend {
  /**
   * Background thread whose looper handles thumbnail requests one message at a time, in the order
   * they were posted.
   */
  public static class ThumbnailLoadingThread extends HandlerThread {
    /**
     * Message payload pairing an item with the callbacks to notify once its thumbnail is ready.
     */
    public static class StorageItemAndLoaderCallbacks {
      public StorageItem storageItem;
      public Set<LocationLoader.LoaderCallbacks> loaderCallbacks;
    }

    private ThumbnailLoader mExtractor = new ThumbnailLoader();
    /**
     * Stays null until onLooperPrepared runs on the new thread, so a call right after start() can
     * still see null.
     */
    private Handler mLoadingHandler;

    public Handler getLoadingHandler() {
      return mLoadingHandler;
    }

    @Override
    protected void onLooperPrepared() {
      mLoadingHandler = new Handler(getLooper()) {
        @Override
        public void handleMessage(Message msg) {
          StorageItemAndLoaderCallbacks storageItemAndLoaderCallbacks = (StorageItemAndLoaderCallbacks) msg.obj;
          FileItem fileItem = (FileItem) storageItemAndLoaderCallbacks.storageItem;
          // Callbacks fire only when the loader reports success, and they run on this background
          // thread, not on the caller's.
          if (mExtractor.loadThumbnail(fileItem)) {
            for (LocationLoader.LoaderCallbacks loaderCallbacks : storageItemAndLoaderCallbacks.loaderCallbacks) {
              loaderCallbacks.onUpdatedStorageItem(fileItem);
            }
          }
        }
      };
    }

    public ThumbnailLoadingThread(String name) {
      super(name);
    }
  }

  private ThumbnailLoadingThread mThumbnailLoadingThread;
  /**
   * Static, so each new FileBackend overwrites it for all instances;
   * FileStorageDevice.getBackendType reads it to choose FILE_ALL or FILE_PRIMARY.
   */
  private static boolean mAllDevices;

  public FileBackend(boolean loadAllDevices) {
    mAllDevices = loadAllDevices;

    mThumbnailLoadingThread = new ThumbnailLoadingThread("ThumbnailLoadingThread");
    mThumbnailLoadingThread.start();
  }

  /**
   * Maps each secondary app-specific external files directory (index 1 onward) to its volume root.
   * It climbs parents until the parent is named "storage" or "mnt" or has an empty name, or the
   * current name is a single digit. Example: /storage/ABCD-1234/Android/data/pkg/files climbs
   * files, pkg, data, Android, and stops at /storage/ABCD-1234 because its parent is "storage".
   */
  static List<File> getExternalRootDirs(Context context) {
    List<File> results = new ArrayList<File>();

    // We ask the non-primary storage devices (0 is the primary).
    File[] externalFilesDirs = context.getExternalFilesDirs(null);
    for (int i = 1; i < externalFilesDirs.length; ++i) {
      File ext = externalFilesDirs[i];

      // A null entry ends the scan, so entries after an unavailable volume are not examined.
      if (ext == null) {
        break;
      }
      File dir = ext.getParentFile();

      // Walk up until the parent is a mount container or the current name is a single digit.
      while ((dir != null) && (!dir.getName().equals("")) && (!dir.getName().equals("storage")) && (!dir.getName().equals("mnt")) && (!ext.getName().matches("\\d"))) {
        ext = dir;
        dir = dir.getParentFile();
      }
      results.add(ext);
    }

    return results;
  }

  @Override
  public void discoverDevices(Activity activity, Backend.BackendDiscoveryListener discoveryListener) {
    List<StorageDevice> discoveredStorageDevices = new ArrayList<StorageDevice>();
    // The primary device is always listed first, described as "internal" and marked primary, which
    // is what lets it store files.
    discoveredStorageDevices.add(new FileStorageDevice(Environment.getExternalStorageDirectory(), "internal", true));
    if (mAllDevices) {
      for (File dir : getExternalRootDirs(activity)) {
        // Secondary devices take their root directory's name as their description and are not
        // primary.
        discoveredStorageDevices.add(new FileStorageDevice(dir, dir.getName()));
      }
    }

    // removeAll followed by addAll replaces earlier entries equal to the fresh devices instead of
    // appending duplicates on repeated discovery.
    mDiscoveredDevices.removeAll(discoveredStorageDevices);
    mDiscoveredDevices.addAll(discoveredStorageDevices);

    discoveryListener.onDiscoveredStorageDevices(discoveredStorageDevices);
  }

  public static class FileItem extends StorageItem {
    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
      @Override
      public FileItem createFromParcel(Parcel source) {
        return new FileItem(source);
      }

      @Override
      public FileItem[] newArray(int size) {
        return new FileItem[size];
      }
    };

    private File mFile;
    private ItemType mItemType;
    /**
     * Neither this flag nor mThumbnail is parcelled, so a restored item starts with no thumbnail
     * and the flag false.
     */
    private boolean mIsThumbLoaded = false;
    private transient Bitmap mThumbnail = null;
    private FileLocation mLocation;

    @Override
    public File loadFileBlocking(Context context, LoadingProgressListener loadingProgressListener) {
      // The file already lives on disk, so it is returned directly and releaseFile has nothing to
      // undo.
      return mFile;
    }

    @Override
    public void releaseFile() {}

    @Override
    public StorageLocation getStorageLocation() {
      return mLocation;
    }

    @Override
    public StorageLocation toStorageLocation() {
      // Only directories convert, and the new location keeps this item's device.
      if (mItemType != ItemType.DIR) {
        return null;
      }

      return new FileLocation(mLocation.mFileStorageDevice, mFile);
    }

    @Override
    public void delete(Context context) throws BackendException {
      // File.delete signals failure by returning false, for example on a non-empty directory; that
      // is turned into a BackendException.
      if (!mFile.delete()) {
        throw new BackendException("Could not delete item!");
      }
    }

    @Override
    public String getName() {
      return mFile.getName();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Order must match FileItem(Parcel): file URI, item type, then location.
      dest.writeParcelable(Uri.fromFile(mFile), flags);
      dest.writeSerializable(mItemType);
      dest.writeParcelable(mLocation, flags);
    }

    @Override
    public Date getDate() {
      return new Date(mFile.lastModified());
    }

    @Override
    public long getSize() {
      return mFile.length();
    }

    @Override
    public ItemType getType() {
      return mItemType;
    }

    @Override
    public boolean isThumbLoaded() {
      return mIsThumbLoaded;
    }

    @Override
    public Bitmap getThumbnail() {
      return mThumbnail;
    }

    @Override
    public void loadThumbnail(Set<LocationLoader.LoaderCallbacks> loaderCallbacks) {
      ThumbnailLoadingThread.StorageItemAndLoaderCallbacks storageItemAndLoaderCallbacks = new ThumbnailLoadingThread.StorageItemAndLoaderCallbacks();
      storageItemAndLoaderCallbacks.storageItem = this;
      storageItemAndLoaderCallbacks.loaderCallbacks = loaderCallbacks;

      // Finds the thumbnail thread through the backend registered for the device's backend type,
      // then posts this item with its callbacks as message 0.
      Message m = Message.obtain(((FileBackend) getInstance(mLocation.getStorageDevice().getBackendType())).mThumbnailLoadingThread.getLoadingHandler(), 0, storageItemAndLoaderCallbacks);
      m.sendToTarget();
    }

    @Override
    public int hashCode() {
      // Hash depends only on the path, so items for the same path hash alike.
      return mFile.getPath().hashCode();
    }

    protected FileItem(Parcel in) {
      mFile = new File(((Uri) in.readParcelable(Uri.class.getClassLoader())).getPath());
      mItemType = (ItemType) in.readSerializable();
      mLocation = in.readParcelable(FileLocation.class.getClassLoader());
    }

    FileItem(FileLocation location, File file) {
      mFile = file;
      mLocation = location;

      // Directories are typed at once; other files stay TBD until setType assigns a type.
      mItemType = file.isDirectory() ? ItemType.DIR : ItemType.TBD;
    }

    public void setType(ItemType itemType) {
      mItemType = itemType;
    }

    public void setThumbLoaded(boolean isThumbLoaded) {
      mIsThumbLoaded = isThumbLoaded;
    }

    public void addThumbnail(Bitmap thumbnail) {
      mThumbnail = thumbnail;
    }

    protected File getFile() {
      return mFile;
    }
  }

  public static class FileLocation extends StorageLocation {
    public static final Parcelable.Creator<FileLocation> CREATOR = new Parcelable.Creator<FileLocation>() {
      @Override
      public FileLocation createFromParcel(Parcel source) {
        return new FileLocation(source);
      }

      @Override
      public FileLocation[] newArray(int size) {
        return new FileLocation[size];
      }
    };
    /**
     * Sorts directories before files, puts a ParentLocationStorageItem first among directories,
     * then orders by name ignoring case. Example: dir "b", file "a.txt", dir "A" sort as A, b,
     * a.txt.
     */
    private static Comparator<StorageItem> mComparator = new Comparator<StorageItem>() {
      @Override
      public int compare(StorageItem lhs, StorageItem rhs) {
        if (lhs.getType() == ItemType.DIR) {
          if (rhs.getType() != ItemType.DIR) {
            return -1;
          } else if (lhs instanceof ParentLocationStorageItem) {
            return -1;
          } else if (rhs instanceof ParentLocationStorageItem) {
            return 1;
          }
        } else if (rhs.getType() == ItemType.DIR) {
          return 1;
        }
        return lhs.getName().compareToIgnoreCase(rhs.getName());
      }
    };
    private final File mDirectory;
    private final FileStorageDevice mFileStorageDevice;

    @Override
    public StorageDevice getStorageDevice() {
      return mFileStorageDevice;
    }

    /**
     * Shows the path relative to the device root. With root /storage/X: /storage/X gives "/",
     * /storage/X/DCIM gives "/DCIM", and anything else gives the full path. The trailing "/" keeps
     * /storage/X2 from matching root /storage/X.
     */
    @Override
    public String getLocationName() {
      String path = mDirectory.getPath();
      String rootPath = mFileStorageDevice.mRootDirectory.getPath();
      if (path.equals(rootPath)) {
        return "/";
      } else if (path.startsWith(rootPath + "/")) {
        return path.substring(rootPath.length());
      }
      return path;
    }

    @Override
    public StorageLocation getParent() {
      // Navigation stops at the device root, and File.equals compares the path names, not the
      // files on disk.
      if (mDirectory.equals(mFileStorageDevice.mRootDirectory)) {
        return null;
      }
      File parent = mDirectory.getParentFile();
      return parent != null ? new FileLocation(mFileStorageDevice, parent) : null;
    }

    @Override
    public int hashCode() {
      return mDirectory.hashCode();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeParcelable(Uri.fromFile(mDirectory), flags);
      dest.writeParcelable(mFileStorageDevice, flags);
    }

    FileLocation(FileStorageDevice storageDevice, File dir) {
      mFileStorageDevice = storageDevice;
      // Stored absolute so getParentFile can still produce a parent when a relative path is passed
      // in.
      mDirectory = dir.getAbsoluteFile();
    }

    File getDirFile() {
      return mDirectory;
    }

    @Override
    public LocationLoader createLocationLoader(Context context) {
      return new FileLoader(context, this);
    }

    @Override
    public boolean isExistingBlocking(Context context) {
      return mDirectory.exists();
    }

    @Override
    public StorageItem findItemBlocking(String filename) throws BackendException {
      // A null name yields null instead of building a File.
      if (filename == null) {
        return null;
      }
      File file = new File(mDirectory, filename);
      if (file.exists()) {
        return new FileItem(this, file);
      }
      return null;
    }

    @Override
    public StorageLocation createSubLocation(Context context, String name) throws BackendException {
      File dir = new File(mDirectory, name);
      // mkdir returns false when the folder already exists or its parent is missing; both become a
      // BackendException.
      if (!dir.mkdir()) {
        throw new BackendException("Could not create folder!");
      }
      return new FileLocation(mFileStorageDevice, dir);
    }

    @Override
    public StorageItem storeAndDeleteFile(Context context, File toBeStored, String filename) throws BackendException {
      File storeFile = new File(mDirectory, filename);
      // Tries a rename first; if that fails, for example across filesystems, it copies and then
      // deletes the source.
      if (!toBeStored.renameTo(storeFile)) {
        try {
          copyFile(toBeStored, storeFile);
          toBeStored.delete();
        } catch (Exception e) {
          // Any failure in the copy step surfaces as a BackendException naming the source file.
          throw new BackendException("Could not move/copy file '" + toBeStored.getName() + "'");
        }
      }
      return new FileItem(this, storeFile);
    }

    @Override
    public Comparator<StorageItem> getItemComparator() {
      return mComparator;
    }

    protected FileLocation(Parcel in) {
      // Reads in the order writeToParcel wrote: directory URI, then device.
      mDirectory = new File(((Uri) in.readParcelable(Uri.class.getClassLoader())).getPath());
      mFileStorageDevice = in.readParcelable(FileStorageDevice.class.getClassLoader());
    }
  }

  public static class FileStorageDevice extends StorageDevice {
    public static final Parcelable.Creator<FileStorageDevice> CREATOR = new Parcelable.Creator<FileStorageDevice>() {
      @Override
      public FileStorageDevice createFromParcel(Parcel source) {
        return new FileStorageDevice(source);
      }

      @Override
      public FileStorageDevice[] newArray(int size) {
        return new FileStorageDevice[size];
      }
    };
    private final File mRootDirectory;
    private final String mDescription;
    private final boolean mIsPrimaryDrive;
    /**
     * Static and shared by all devices: it maps request codes to listeners waiting on a permission
     * prompt until onRequestPermissionsResult drains them.
     */
    protected static Map<Integer, List<StorageDevicePermissionListener>> mPermissionListeners = Collections.synchronizedMap(new HashMap<Integer, List<StorageDevicePermissionListener>>());

    @Override
    public Type getBackendType() {
      // The type comes from the static backend flag, not from this device, so all file devices
      // report the same type.
      return FileBackend.mAllDevices ? Type.FILE_ALL : Type.FILE_PRIMARY;
    }

    @Override
    public String getName() {
      return mDescription;
    }

    @Override
    public StorageLocation getDefaultLocation() {
      return new FileLocation(this, mRootDirectory);
    }

    @Override
    public long getAvailableSpace() {
      return mRootDirectory.getUsableSpace();
    }

    @Override
    public CAPABILITY isStoreFileCapable() {
      // Only the primary device can store files or create folders, and only after permission is
      // granted; others report NOT_CAPABLE.
      return mIsPrimaryDrive ? CAPABILITY.NEED_PERMISSION : CAPABILITY.NOT_CAPABLE;
    }

    @Override
    public CAPABILITY isCreateSubLocationCapable() {
      return isStoreFileCapable();
    }

    /**
     * Adds the root-directory hash to the hash of "REQUESTCODE_READ" or "REQUESTCODE_WRITE",
     * giving distinct codes per device and access. A negative sum is XORed with 0xFF7F6E2F, whose
     * sign bit is set, so the result is non-negative.
     */
    protected int getRequestCode(ACCESS access) {
      String prefix = "REQUESTCODE_";
      prefix += access == ACCESS.READ ? "READ" : "WRITE";

      int result = hashCode() + prefix.hashCode();
      return result >= 0 ? result : result ^ 0xFF7F6E2F;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasPermission(Activity activity, ACCESS access) {
      // Write access on a non-primary device is refused outright; below Android M, manifest
      // permissions are granted at install, so true is returned.
      if (access == ACCESS.WRITE && !mIsPrimaryDrive) {
        return false;
      } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        return true;
      } else {
        String permission = access == ACCESS.READ ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = activity.checkSelfPermission(permission);
        if (result == PackageManager.PERMISSION_GRANTED) {
          return true;
        }
      }
      return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void getPermission(Activity activity, ACCESS access, StorageDevicePermissionListener permissionListener) {
      // If permission is already held, the listener is answered at once; otherwise it waits under
      // the request code for the activity result.
      if (hasPermission(activity, access)) {
        permissionListener.onPermissionResult(this, access, true);
      } else {
        int requestCode = getRequestCode(access);

        // Callers waiting on the same code share one list and are all answered by a single result.
        if (!mPermissionListeners.containsKey(requestCode)) {
          mPermissionListeners.put(requestCode, new ArrayList<StorageDevicePermissionListener>());
        }
        List<StorageDevicePermissionListener> permissionListeners = mPermissionListeners.get(requestCode);
        permissionListeners.add(permissionListener);

        String permission = access == ACCESS.READ ? Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        activity.requestPermissions(new String[]{permission}, requestCode);
      }
    }

    @Override
    protected boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissionStrings, int[] grantResults) {
      ACCESS access = null;
      if (requestCode == getRequestCode(ACCESS.READ)) {
        access = ACCESS.READ;
      } else if (requestCode == getRequestCode(ACCESS.WRITE)) {
        access = ACCESS.WRITE;
      } else {
        return false;
      }

      List<StorageDevicePermissionListener> permissionListeners = mPermissionListeners.get(requestCode);
      if (permissionListeners == null) {
        return false;
      }

      boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

      for (StorageDevicePermissionListener permissionListener : permissionListeners) {
        permissionListener.onPermissionResult(this, access, granted);
      }
      // Clearing after notifying means each waiting listener is answered once and not again on a
      // later result.
      permissionListeners.clear();
      return true;
    }

    @Override
    public int hashCode() {
      // The root directory hash also feeds getRequestCode, so two devices with the same root share
      // request codes.
      return mRootDirectory.hashCode();
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Order must match FileStorageDevice(Parcel): description, root URI, then the boxed primary
      // flag read back with readValue.
      dest.writeString(mDescription);
      dest.writeParcelable(Uri.fromFile(mRootDirectory), flags);
      dest.writeValue(mIsPrimaryDrive);
    }

    public boolean isPrimaryDrive() {
      return mIsPrimaryDrive;
    }

    FileStorageDevice(File rootDir, String description) {
      this(rootDir, description, false);
    }

    FileStorageDevice(File rootDir, String description, boolean isPrimaryDrive) {
      mRootDirectory = rootDir;
      mDescription = description;
      mIsPrimaryDrive = isPrimaryDrive;
    }

    protected FileStorageDevice(Parcel in) {
      mDescription = in.readString();
      mRootDirectory = new File(((Uri) in.readParcelable(Uri.class.getClassLoader())).getPath());
      mIsPrimaryDrive = (Boolean) in.readValue(null);
    }

    File getRootFile() {
      return mRootDirectory;
    }
  }
}
