/*
 * Supplies a placeholder backend with a single device and a location that hold no content.
 * Discovery adds one fresh device to the shared discovered list and reports it to the listener.
 * The device's default location is an empty root that creates no loader and never calls back from
 * load. Neither type writes anything when parcelled, so a restored instance carries the same
 * (empty) state as a new one.
 */
package com.belmedex.libfilepicker.backend;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.LocationLoader;

import java.util.Collections;
import java.util.Comparator;

public class DummyBackend extends Backend {

  /**
   * Stateless device: every method returns a constant, and hashCode is always 0, so all instances
   * hash alike.
   */
  public static class DummyStorageDevice extends StorageDevice {
    public static final Parcelable.Creator<DummyStorageDevice> CREATOR = new Parcelable.Creator<DummyStorageDevice>() {
      @Override
      public DummyStorageDevice createFromParcel(Parcel source) {
        return new DummyStorageDevice(source);
      }

      @Override
      public DummyStorageDevice[] newArray(int size) {
        return new DummyStorageDevice[size];
      }
    };

    @Override
    public Type getBackendType() {
      return Type.DUMMY;
    }

    @Override
    public String getName() {
      return "No storage device";
    }

    @Override
    public StorageLocation getDefaultLocation() {
      return new DummyStorageLocation();
    }

    @Override
    public long getAvailableSpace() {
      // Always reports zero free bytes.
      return 0;
    }

    public DummyStorageDevice() {
    }

    /**
     * Nothing to read, because writeToParcel writes nothing.
     */
    private DummyStorageDevice(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public int hashCode() {
      return 0;
    }
  }

  public static class DummyStorageLocation extends StorageLocation {
    public static final Parcelable.Creator<DummyStorageLocation> CREATOR = new Parcelable.Creator<DummyStorageLocation>() {
      @Override
      public DummyStorageLocation createFromParcel(Parcel source) {
        return new DummyStorageLocation(source);
      }

      @Override
      public DummyStorageLocation[] newArray(int size) {
        return new DummyStorageLocation[size];
      }
    };

    @Override
    public StorageDevice getStorageDevice() {
      // Returns the shared static device rather than whichever device created this location, so
      // every dummy location points at the same object.
      return mDummyDevice;
    }

    @Override
    public String getLocationName() {
      return "Empty location";
    }

    @Override
    public StorageLocation getParent() {
      // Null parent makes this location a root.
      return null;
    }

    @Override
    protected LocationLoader createLocationLoader(Context context) {
      // With no loader and a load that does nothing, callbacks handed to load are never called.
      return null;
    }

    @Override
    public boolean isExistingBlocking(Context context) {
      // Always reports that the location exists.
      return true;
    }

    @Override
    public void load(Context context, LocationLoader.LoaderCallbacks loaderCallbacks) {
    }

    @Override
    public Comparator<StorageItem> getItemComparator() {
      return null;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public DummyStorageLocation() {
    }

    private DummyStorageLocation(Parcel in) {
    }

    @Override
    public int hashCode() {
      return 234224;
    }
  }

  /**
   * Single device shared by every DummyStorageLocation through getStorageDevice.
   */
  private static DummyStorageDevice mDummyDevice = new DummyStorageDevice();

  @Override
  public void discoverDevices(Activity activity, BackendDiscoveryListener discoveryListener) {
    // Create the dummy storage device.
    DummyStorageDevice dummyStorageDevice = new DummyStorageDevice();

    // Replace any previously discovered dummy storage device.
    mDiscoveredDevices.remove(dummyStorageDevice);
    mDiscoveredDevices.add(dummyStorageDevice);

    // The listener receives a one-element list holding the same instance just added to
    // mDiscoveredDevices.
    discoveryListener.onDiscoveredStorageDevices(Collections.singletonList(dummyStorageDevice));
  }
}
