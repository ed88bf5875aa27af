/*
 * Stands for the ".." entry of a listing: a directory item whose navigation target is the parent
 * of the location it was made for. It has no date, size, thumbnail or file, and only the current
 * location is written to and read from a parcel.
 */
package com.belmedex.libfilepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.Date;

public class ParentLocationStorageItem extends Backend.StorageItem {

  private Backend.StorageLocation mCurrentLocation;

  @Override
  public Backend.StorageLocation getStorageLocation() {
      return mCurrentLocation;
  }

  @Override
  public Backend.StorageLocation toStorageLocation() {
      // The parent is derived on each call from the stored location, not kept as a field.
      return mCurrentLocation.getParent();
  }

  @Override
  public Backend.StorageItem.ItemType getType() {
      return Backend.StorageItem.ItemType.DIR;
  }



  public ParentLocationStorageItem(Backend.StorageLocation currentLocation) {
      mCurrentLocation = currentLocation;
  }

  private ParentLocationStorageItem(Parcel in) {
      // Reads the one value that writeToParcel writes, using this class's class loader.
      mCurrentLocation = in.readParcelable(ParentLocationStorageItem.class.getClassLoader());
  }

  @Override
  public int describeContents() {
      return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
      dest.writeParcelable(mCurrentLocation, flags);
  }

  @Override
  @Nullable
  public Date getDate() {
      return null;
  }

  @Override
  public String getName() {
      return "..";
  }

  @Override
  public long getSize() {
      return 0;
  }

  @Override
  public Bitmap getThumbnail() {
      return null;
  }

  @Override
  public boolean isThumbLoaded() {
      return false;
  }

  @Override
  public void releaseFile() {

  }

  @Override
  public File loadFileBlocking(Context context, Backend.StorageItem.LoadingProgressListener listener) throws Backend.BackendException {
      // No file exists behind this entry, so nothing is loaded and the listener is not called.
      return null;
  }

  public static final Parcelable.Creator<ParentLocationStorageItem> CREATOR = new Parcelable.Creator<ParentLocationStorageItem>() {
      @Override
      public ParentLocationStorageItem createFromParcel(Parcel in) {
          return new ParentLocationStorageItem(in);
      }

      @Override
      public ParentLocationStorageItem[] newArray(int size) {
          return new ParentLocationStorageItem[size];
      }
  };
}
