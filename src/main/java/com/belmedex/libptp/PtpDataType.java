package com.belmedex.libptp;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * PTP values and datasets. Datasets are read from the little-endian data phase of an operation;
 * a dataset that ends too early throws BufferUnderflowException, which the readers' callers turn
 * into a PtpProtocolViolation. Only the fields in use are kept; the others are skipped.
 */
public class PtpDataType {

    /**
     * An unsigned 32 bit value, kept in a long.
     */
    public static class UINT32 implements Serializable {
        public final long mValue;

        UINT32(long value) {
            mValue = value;
        }

        UINT32(ByteBuffer b) {
            // getInt is signed, and the mask keeps all 32 bits unsigned: FF FF FF FF reads as -1
            // and becomes 4294967295.
            this(b.getInt() & 0xFFFFFFFFL);
        }
    }

    public static class StorageID extends UINT32 {
        public StorageID(long value) {
            super(value);
        }

        @Override
        public String toString() {
            return String.format("0x%08x", mValue);
        }
    }

    public static class ObjectHandle extends UINT32 {
        public ObjectHandle(long value) {
            super(value);
        }
    }

    /**
     * A PTP string: uint8 count of UTF-16LE units including the terminating 0, 0 for empty.
     */
    public static class PtpString implements Serializable {
        public final String mString;

        public PtpString(String string) {
            mString = string;
        }

        PtpString(ByteBuffer b) {
            // The count is read unsigned, so at most 255 units.
            int n = b.get() & 0xFF;
            char[] c = new char[n];
            for (int i = 0; i < n; i++) {
                // getChar follows the buffer's order, little-endian from wrap, which makes this
                // UTF-16LE.
                c[i] = b.getChar();
            }
            // The terminator is dropped only when present: count 3 with 'A','B',0 gives "AB", and
            // count 0 gives "".
            mString = new String(c, 0, (n > 0 && c[n - 1] == 0) ? n - 1 : n);
        }
    }

    /**
     * A PTP date string "YYYYMMDDThhmmss" (anything after the seconds, such as tenths or a zone,
     * is ignored and the time taken as local). mDate is null when the string is empty or no date.
     */
    public static class PtpDate implements Serializable {
        public final Date mDate;

        PtpDate(String s) {
            Date date = null;
            try {
                // A new formatter each time, since SimpleDateFormat is not thread-safe.
                // parse(String) reads from the start and ignores trailing text. Lenient by
                // default, so out-of-range fields roll over instead of failing.
                date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(s);
            } catch (ParseException e) {
                // empty or not a date
            }
            mDate = date;
        }

        PtpDate(ByteBuffer b) {
            this(new PtpString(b).mString);
        }
    }

    public static class ObjectFormatCode implements Serializable {
        public enum ObjectType {
            ASSOCIATION,
            IMAGE,
            RAW,
            OTHER
        }

        private static final int ASSOCIATION = 0x3001;
        private static final int UNDEFINED_IMAGE = 0x3800;
        private static final int FIRST_VENDOR_CODE = 0xB000;

        public final int mValue;

        ObjectFormatCode(int value) {
            mValue = value;
        }

        /**
         * Association (folder); raw for the undefined image format and vendor codes, which is how
         * cameras report their raw files; image for the other image formats (0x38xx).
         */
        public ObjectType getType() {
            if (mValue == ASSOCIATION) {
                return ObjectType.ASSOCIATION;
            }
            // Undefined image is tested before the mask test below, which it would also pass. The
            // readers store 16 bits unsigned, so vendor codes span 0xB000..0xFFFF.
            if (mValue == UNDEFINED_IMAGE || mValue >= FIRST_VENDOR_CODE) {
                return ObjectType.RAW;
            }
            // Matches 0x3800..0x3FFF: 0x3801 is IMAGE, 0x3000 is OTHER.
            if ((mValue & 0xF800) == UNDEFINED_IMAGE) {
                return ObjectType.IMAGE;
            }
            return ObjectType.OTHER;
        }
    }

    public static class DeviceInfoDataSet {
        private final PtpString mManufacturer;
        public final PtpString mModel;
        private final PtpString mSerialNumber;

        DeviceInfoDataSet(ByteBuffer b) {
            skip(b, 2 + 4 + 2);     // standard version, vendor extension id and version
            new PtpString(b);       // vendor extension description
            skip(b, 2);             // functional mode
            // operations, events, device properties, capture formats, image formats (uint16 arrays)
            for (int i = 0; i < 5; i++) {
                // 2L keeps the byte count in a long, because a count such as 0x40000000 would
                // overflow int. A negative count fails in skip.
                skip(b, 2L * b.getInt());
            }
            mManufacturer = new PtpString(b);
            mModel = new PtpString(b);
            new PtpString(b);       // device version
            mSerialNumber = new PtpString(b);
        }

        /**
         * Names the camera: manufacturer, model and serial number.
         */
        @Override
        public String toString() {
            return mManufacturer.mString + " " + mModel.mString + " (" + mSerialNumber.mString + ")";
        }
    }

    public static class StorageInfoDataSet implements Serializable {
        public PtpString mStorageDescription;
        public PtpString mVolumeLabel;

        public StorageInfoDataSet() {
            mStorageDescription = new PtpString("");
            mVolumeLabel = new PtpString("");
        }

        StorageInfoDataSet(ByteBuffer b) {
            // storage type, filesystem type, access, max capacity, free bytes, free images
            skip(b, 2 + 2 + 2 + 8 + 8 + 4);
            mStorageDescription = new PtpString(b);
            mVolumeLabel = new PtpString(b);
        }
    }

    public static class ObjectInfoDataSet implements Serializable {
        public ObjectFormatCode mObjectFormatCode;
        public UINT32 mObjectCompressedSize;
        public ObjectFormatCode mThumbFormat;
        public UINT32 mThumbPixWidth;
        public UINT32 mThumbPixHeight;
        public PtpString mFilename;
        public PtpDate mCaptureDate;
        public PtpDate mModificationDate;

        /**
         * An empty dataset: no format, size 0, empty name, no dates.
         */
        public ObjectInfoDataSet() {
            mObjectFormatCode = new ObjectFormatCode(0);
            mObjectCompressedSize = new UINT32(0);
            mThumbFormat = new ObjectFormatCode(0);
            mThumbPixWidth = new UINT32(0);
            mThumbPixHeight = new UINT32(0);
            mFilename = new PtpString("");
            mCaptureDate = new PtpDate("");
            mModificationDate = new PtpDate("");
        }

        ObjectInfoDataSet(ByteBuffer b) {
            skip(b, 4);             // storage id
            mObjectFormatCode = new ObjectFormatCode(b.getShort() & 0xFFFF);
            skip(b, 2);             // protection status
            mObjectCompressedSize = new UINT32(b);
            mThumbFormat = new ObjectFormatCode(b.getShort() & 0xFFFF);
            skip(b, 4);             // thumb compressed size
            mThumbPixWidth = new UINT32(b);
            mThumbPixHeight = new UINT32(b);
            // image width, height, bit depth, parent, association type and desc, sequence number
            skip(b, 4 + 4 + 4 + 4 + 2 + 4 + 4);
            mFilename = new PtpString(b);
            mCaptureDate = new PtpDate(b);
            mModificationDate = new PtpDate(b);
            // keywords follow, not used
        }
    }

    static ByteBuffer wrap(byte[] data) {
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A uint32 array: count, then the elements.
     */
    static long[] readUint32Array(ByteBuffer b) {
        int n = b.getInt();
        // Checked before allocating, so a bogus or negative count cannot allocate a huge array or
        // throw NegativeArraySizeException. It fails like any short dataset.
        if (n < 0 || n > b.remaining() / 4) {
            throw new BufferUnderflowException();
        }
        long[] ret = new long[n];
        for (int i = 0; i < n; i++) {
            ret[i] = b.getInt() & 0xFFFFFFFFL;
        }
        return ret;
    }

    private static void skip(ByteBuffer b, long n) {
        // Buffer.position throws IllegalArgumentException outside the limit. Throwing
        // BufferUnderflowException instead lets callers report it as a protocol violation. The
        // check also makes the int cast below exact.
        if (n < 0 || n > b.remaining()) {
            throw new BufferUnderflowException();
        }
        b.position(b.position() + (int) n);
    }
}
