/*
 * Each public operation goes through request, which calls the connection's operation, checks the
 * response code and returns the raw data phase. Array and dataset results are then parsed from
 * those bytes with PtpDataType's little-endian readers, and a dataset too short to read becomes
 * PtpProtocolViolation. close drops the session from its connection's list even when CloseSession
 * fails or the transport throws.
 */
package com.belmedex.libptp;

import java.nio.BufferUnderflowException;

/**
 * An open PTP session on a connection, with the operations to browse storages and fetch objects.
 */
public class PtpSession {

    /**
     * Progress of a data phase: bytes received so far out of the announced total.
     */
    public interface DataLoadListener {
        /**
         * Called by the transport after each Data or End Data packet; total is the length
         * announced by Start Data.
         */
        void onDataLoaded(long bytesLoaded, long total);
    }

    private static final int OP_CLOSE_SESSION = 0x1003;
    private static final int OP_GET_STORAGE_IDS = 0x1004;
    private static final int OP_GET_STORAGE_INFO = 0x1005;
    private static final int OP_GET_OBJECT_HANDLES = 0x1007;
    private static final int OP_GET_OBJECT_INFO = 0x1008;
    private static final int OP_GET_OBJECT = 0x1009;
    private static final int OP_GET_THUMB = 0x100A;

    /**
     * The connection numbers the transactions and runs one at a time, so the session holds no
     * state of its own.
     */
    private final PtpConnection mConnection;

    /**
     * Package-private: only PtpConnection.openSession creates sessions, after OpenSession
     * succeeds, and adds them to its list.
     */
    PtpSession(PtpConnection connection) {
        mConnection = connection;
    }

    public PtpConnection getConnection() {
        return mConnection;
    }

    /**
     * Sends CloseSession; the session leaves the connection's list whatever the outcome.
     */
    public void close() throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation {
        try {
            // No listener and no parameters are passed.
            PtpTransport.Response r = mConnection.operation(OP_CLOSE_SESSION, null);
            if (r.mCode != PtpConnection.RESPONSE_OK) {
                // A refusal here is a protocol violation, unlike the other operations, where
                // request raises OperationFailed.
                throw new PtpExceptions.PtpProtocolViolation(String.format("CloseSession failed (response 0x%04x)", r.mCode));
            }
        } finally {
            // Runs even when operation throws TransportError, so a broken link leaves no dead
            // session in getSessions.
            mConnection.removeSession(this);
        }
    }

    public PtpDataType.StorageID[] getStorageIDs()
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation, PtpExceptions.OperationFailed {
        // A count larger than the bytes received becomes PtpProtocolViolation through
        // readUint32Array below.
        long[] ids = readUint32Array(request(OP_GET_STORAGE_IDS, null));
        PtpDataType.StorageID[] ret = new PtpDataType.StorageID[ids.length];
        for (int i = 0; i < ids.length; i++) {
            ret[i] = new PtpDataType.StorageID(ids[i]);
        }
        return ret;
    }

    public PtpDataType.StorageInfoDataSet getStorageInfo(PtpDataType.StorageID storageId)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation, PtpExceptions.OperationFailed {
        byte[] data = request(OP_GET_STORAGE_INFO, null, storageId.mValue);
        try {
            return new PtpDataType.StorageInfoDataSet(PtpDataType.wrap(data));
        } catch (BufferUnderflowException e) {
            throw new PtpExceptions.PtpProtocolViolation("Invalid StorageInfo dataset", e);
        }
    }

    /**
     * Handles of the objects in parent on the storage, with any format. Storage 0xFFFFFFFF (-1)
     * means all storages; parent 0xFFFFFFFF (-1) the root only, 0 all objects.
     */
    public PtpDataType.ObjectHandle[] getObjectHandles(PtpDataType.StorageID storageId, PtpDataType.ObjectHandle parent)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation, PtpExceptions.OperationFailed {
        // The middle 0 is the format code parameter; leaving it 0 lists every format.
        long[] handles = readUint32Array(request(OP_GET_OBJECT_HANDLES, null, storageId.mValue, 0, parent.mValue));
        PtpDataType.ObjectHandle[] ret = new PtpDataType.ObjectHandle[handles.length];
        for (int i = 0; i < handles.length; i++) {
            ret[i] = new PtpDataType.ObjectHandle(handles[i]);
        }
        return ret;
    }

    public PtpDataType.ObjectInfoDataSet getObjectInfo(PtpDataType.ObjectHandle handle)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation, PtpExceptions.OperationFailed {
        byte[] data = request(OP_GET_OBJECT_INFO, null, handle.mValue);
        try {
            return new PtpDataType.ObjectInfoDataSet(PtpDataType.wrap(data));
        } catch (BufferUnderflowException e) {
            throw new PtpExceptions.PtpProtocolViolation("Invalid ObjectInfo dataset", e);
        }
    }

    /**
     * The whole object; listener (may be null) is told the progress of the download.
     */
    public byte[] getObject(PtpDataType.ObjectHandle handle, DataLoadListener listener)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation, PtpExceptions.OperationFailed {
        // The data phase comes back unparsed; if the camera ends early, only the bytes received
        // are returned.
        return request(OP_GET_OBJECT, listener, handle.mValue);
    }

    public byte[] getThumb(PtpDataType.ObjectHandle handle)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation, PtpExceptions.OperationFailed {
        // The format of these bytes is given by mThumbFormat in this object's getObjectInfo.
        return request(OP_GET_THUMB, null, handle.mValue);
    }

    /**
     * Runs the operation and returns its data; a response other than OK is OperationFailed.
     */
    private byte[] request(int code, DataLoadListener listener, long... params)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation, PtpExceptions.OperationFailed {
        // The connection has already checked that the response carries the transaction id it sent,
        // throwing PtpProtocolViolation otherwise.
        PtpTransport.Response r = mConnection.operation(code, listener, params);
        if (r.mCode != PtpConnection.RESPONSE_OK) {
            throw new PtpExceptions.OperationFailed(String.format("Operation 0x%04x failed (response 0x%04x)", code, r.mCode));
        }
        // An empty array, not null, when there was no data phase.
        return r.mData;
    }

    /**
     * Serves getStorageIDs and getObjectHandles; a negative or oversized count underflows and
     * becomes PtpProtocolViolation.
     */
    private static long[] readUint32Array(byte[] data) throws PtpExceptions.PtpProtocolViolation {
        try {
            return PtpDataType.readUint32Array(PtpDataType.wrap(data));
        } catch (BufferUnderflowException e) {
            throw new PtpExceptions.PtpProtocolViolation("Invalid array dataset", e);
        }
    }
}
