package com.belmedex.libfilepicker.backend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.belmedex.libfilepicker.Backend;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;

/**
 * Loads square thumbnails for images and RAW files. RAW thumbnails are extracted
 * by a native processor through JNI.
 */
public class ThumbnailLoader {

	static {
		// The native library has to be loaded before any native method of this class runs,
		// including createProcessor in the constructor.
		System.loadLibrary("rawthumbnailextractor");
	}

	public static boolean isRaw(String extension) {
		return extension != null && !extension.isEmpty() && rawExtensions.contains(extension.toLowerCase(Locale.US));
	}

	// set max Dimensions of preview
	private static final int MAX_DIM = 200;

	//! needed when using native raw processor.
	private long mRawProcessorPointer = 0;

	public ThumbnailLoader() {
		//! create the native raw processor
		mRawProcessorPointer = createProcessor();
	}

	// destructor
	@Override
	public void finalize() {
		//! destruct the native processor if it exists
		if (mRawProcessorPointer != 0) {
			// The native processor is freed only once; setting the pointer to zero afterwards
			// stops a second call from freeing it again.
			destroyProcessor(mRawProcessorPointer);
		}
		mRawProcessorPointer = 0;
	}

    /* ---------------------------------------------------------------
     * \brief   loads the thumbnail of an image or RAW item
     * ---------------------------------------------------------------
     * Returns false if the item is neither an image nor a RAW, true
     * otherwise, even if the thumbnail could not be loaded.
     */
	public boolean loadThumbnail(FileBackend.FileItem item) {

		//! only images and RAWs get thumbnails
		if (!(item.getType() == Backend.StorageItem.ItemType.IMAGE || item.getType() == Backend.StorageItem.ItemType.RAW))
			return false;

		// The item is marked loaded before decoding, so a failed load is not tried again and still
		// counts as handled.
		item.setThumbLoaded(true);
		Bitmap b = null;
		int orientation = ExifInterface.ORIENTATION_UNDEFINED;

		//simple case - image
		if (item.getType() == Backend.StorageItem.ItemType.IMAGE) {
			try {
				ExifInterface exif = new ExifInterface(item.getFile().getAbsolutePath());
				// The embedded EXIF thumbnail is preferred because it is small; the whole file is
				// decoded only when there is none.
				byte[] thumbnail = exif.getThumbnail();
				if (thumbnail != null) {
					b = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
				} else {
					b = BitmapFactory.decodeFile(item.getFile().getAbsolutePath());
				}
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_UNDEFINED);
			} catch (IOException | OutOfMemoryError e) {
				// Read errors and running out of memory both leave the item without a thumbnail
				// but still report it as an image.
				return true;
			} catch (Exception err) {
				return true;
			}
		}

		if (item.getType() == Backend.StorageItem.ItemType.RAW) {
			//! the image is a raw, so its embedded thumbnail is extracted
			//! via the JNI and the native processor
			item.setThumbLoaded(true);
			try {
				ThumbnailData data = extractThumbnail(mRawProcessorPointer, item.getFile().getAbsolutePath());
				b = createBitmap(data);
				orientation = data.orientation;
			} catch (ThumbLoadException | OutOfMemoryError e) {
				return true;
			} catch (ThumbnailLoader.RawNotSupportedException e) {
				return true;
			}
		}

		// Resize Bitmap
		Bitmap bm = null;
		try {
			bm = resizeAndRotateBitmap(b, orientation);
		} catch (OutOfMemoryError e) {
			if (b != null)
				b.recycle();
			return true;
		} finally {
			// createBitmap can return the input itself when no new bitmap is needed, so the source
			// is recycled only when it differs from the result.
			if (b != bm)
				b.recycle();
		}

		// Store the thumbnail
		item.addThumbnail(bm);

		return true;
	}

	/**
	 * @brief    creates a bitmap from either a jpeg or rgb data stream
	 * @param    data a struct containing the thumbnail data
	 * @return   Bitmap, NULL if the rgb data does not match the given dimensions
	 */
	static Bitmap createBitmap(ThumbnailData data) throws OutOfMemoryError {

		if (data.isJpeg) {
			return BitmapFactory.decodeByteArray(data.thumbData, 0, data.thumbData.length);
		} else {
			// RGB data must be exactly 3 bytes per pixel; for example a 160x120 thumbnail needs
			// 57600 bytes, and any other length returns null.
			if (data.thumbData.length != data.width * data.height * 3) { //3 - RGB
				return null;
			}
			int[] colors = new int[data.width * data.height];
			for (int i = 0; i < colors.length; ++i) {
				// Masking with 0xFF turns Java's signed bytes into channel values from 0 to 255.
				colors[i] = Color.rgb(data.thumbData[i * 3] & 0x000000FF, data.thumbData[i * 3 + 1] & 0x000000FF, data.thumbData[i * 3 + 2] & 0x000000FF);
			}
			return Bitmap.createBitmap(colors, data.width, data.height, Bitmap.Config.ARGB_8888);
		}
	}

	/**
	 * This method crops the picture to a centered square and scales it to MAX_DIM.
	 */
	static Bitmap resizeBitmap(Bitmap input) throws OutOfMemoryError {
		return resizeAndRotateBitmap(input, ExifInterface.ORIENTATION_UNDEFINED);
	}

	/**
	 * This method crops the picture to a centered square, scales it to MAX_DIM and rotates it
	 * according to the EXIF orientation. Returns null if the input is null or memory runs out.
	 */
	static Bitmap resizeAndRotateBitmap(Bitmap input, int orientation) throws OutOfMemoryError {
		if (input == null)
			return null;

		// Calulate Crop Offsets & Dimension
		final boolean portrait = (input.getHeight() > input.getWidth());
		// The crop is the largest centred square. For example 4000x3000 gives xc = 500, yc = 0 and
		// xy = 3000, and the factor 200/3000 scales it to a 200x200 result.
		final int xc = portrait ? 0 : (input.getWidth() - input.getHeight()) / 2;
		final int yc = portrait ? (input.getHeight() - input.getWidth()) / 2 : 0;
		final int xy = (portrait) ? input.getWidth() : input.getHeight();
		final float factor = (float) MAX_DIM / (float) xy;

		// Set Orientation
		final float angle = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90.f : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : 0.f;

		// Resize Bitmap
		Matrix backMatrix = new Matrix();
		backMatrix.setScale(factor, factor);
		backMatrix.postRotate(angle);
		Bitmap bm = null;
		try {
			bm = Bitmap.createBitmap(input, xc, yc, xy, xy, backMatrix, false);
		} catch (OutOfMemoryError e) {
			// Running out of memory gives null, so the caller stores a null thumbnail.
			return null;
		}

		return bm;
	}

	private static HashSet<String> rawExtensions = new HashSet<>(50);

	static {
//! known raw file extensions
		rawExtensions.add("bay");
		rawExtensions.add("bmq");
		rawExtensions.add("cr2");
		rawExtensions.add("crw");
		rawExtensions.add("cs1");
		rawExtensions.add("dc2");
		rawExtensions.add("dcr");
		rawExtensions.add("dng");
		rawExtensions.add("erf");
		rawExtensions.add("fff");
		rawExtensions.add("hdr");
		rawExtensions.add("k25");
		rawExtensions.add("kdc");
		rawExtensions.add("mdc");
		rawExtensions.add("mos");
		rawExtensions.add("mrw");
		rawExtensions.add("nef");
		rawExtensions.add("orf");
		rawExtensions.add("pef");
		rawExtensions.add("pxn");
		rawExtensions.add("raf");
		rawExtensions.add("raw");
		rawExtensions.add("rdc");
		rawExtensions.add("sr2");
		rawExtensions.add("srf");
		rawExtensions.add("x3f");
		rawExtensions.add("arw");
		rawExtensions.add("3fr");
		rawExtensions.add("cine");
		rawExtensions.add("ia");
		rawExtensions.add("kc2");
		rawExtensions.add("mef");
		rawExtensions.add("nrw");
		rawExtensions.add("qtk");
		rawExtensions.add("rw2");
		rawExtensions.add("sti");
		rawExtensions.add("rwl");
		rawExtensions.add("srw");
		rawExtensions.add("drf");
		rawExtensions.add("dsc");
		rawExtensions.add("ptx");
		rawExtensions.add("cap");
		rawExtensions.add("iiq");
		rawExtensions.add("rwz");
	}

    /* ---------------------------------------------------------------
     * \brief   a data class containing thumbnail data to be bitmapped
     * ---------------------------------------------------------------
     */
	public static class ThumbnailData {
		public int width, height, orientation;
		public boolean isJpeg = false;
		public byte[] thumbData = null;
	}

	private static class ThumbLoadException extends Exception {
	}

	public static class RawNotSupportedException extends Exception {
	}

	/**
	 * Extracts the embedded thumbnail of a raw file through the native processor.
	 *
	 * @param processorPointer pointer to the native processor
	 * @param fileName         location of the raw file
	 * @return the thumbnail data
	 * @throws ThumbLoadException       if the loading failed
	 * @throws RawNotSupportedException if the raw format is not supported
	 */
	private static native ThumbnailData extractThumbnail(long processorPointer, String fileName) throws RawNotSupportedException, ThumbLoadException;

	//!< create a native raw processor object
	private static native long createProcessor();

	//!< destruct it
	private static native void destroyProcessor(long pointer);
}
