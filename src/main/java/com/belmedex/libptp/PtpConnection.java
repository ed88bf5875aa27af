package com.belmedex.libptp;

import java.nio.BufferUnderflowException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A PTP device reached through a transport: holds the device info read on connect and the
 * sessions opened on it. One operation (request, data phase, response) runs at a time.
 */
public class PtpConnection {

    /**
     * Device events and a lost link, called on the transport's event thread.
     */
    public interface EventCallbacks {
        void onEvent(PtpEvent e);

        void onError(Exception e);
    }

    static final int RESPONSE_OK = 0x2001;

    private static final int OP_GET_DEVICE_INFO = 0x1001;
    private static final int OP_OPEN_SESSION = 0x1002;

    private final PtpTransport mTransport;
    private PtpTransport.PtpAddress mAddress;
    private PtpDataType.DeviceInfoDataSet mDeviceInfo;
    /**
     * Copy-on-write so the transport's event thread can iterate while other threads add or remove.
     */
    private final List<PtpSession> mSessions = new CopyOnWriteArrayList<>();
    private final List<EventCallbacks> mListeners = new CopyOnWriteArrayList<>();
    private int mLastSessionId = 0;
    private int mLastTransactionId = 0;

    public PtpConnection(PtpTransport transport) {
        mTransport = transport;
    }

    /**
     * Opens the transport and reads the device info (GetDeviceInfo outside a session).
     */
    public void connect(PtpTransport.PtpAddress address, PtpTransport.PtpHostId hostId)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation {
        mAddress = address;
        // The callbacks read mListeners at event time, so listeners registered after connect still
        // receive events and errors.
        mTransport.connect(address, hostId, new EventCallbacks() {
            @Override
            public void onEvent(PtpEvent e) {
                for (EventCallbacks l : mListeners) {
                    l.onEvent(e);
                }
            }

            @Override
            public void onError(Exception e) {
                for (EventCallbacks l : mListeners) {
                    l.onError(e);
                }
            }
        });

        // Transaction id 0 because GetDeviceInfo runs outside any session.
        PtpTransport.Response r = execute(OP_GET_DEVICE_INFO, 0, null, new long[0]);
        if (r.mCode != RESPONSE_OK) {
            throw new PtpExceptions.PtpProtocolViolation(String.format("GetDeviceInfo failed (response 0x%04x)", r.mCode));
        }
        try {
            mDeviceInfo = new PtpDataType.DeviceInfoDataSet(PtpDataType.wrap(r.mData));
        } catch (BufferUnderflowException e) {
            throw new PtpExceptions.PtpProtocolViolation("Invalid DeviceInfo dataset", e);
        }
    }

    /**
     * Opens a session with the next session id (from 1); its operations count transaction ids
     * from 1 again.
     */
    public synchronized PtpSession openSession() throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation {
        // The id is taken before the request, so a refused OpenSession still uses it up and the
        // next try gets a new one.
        int sessionId = ++mLastSessionId;
        PtpTransport.Response r = execute(OP_OPEN_SESSION, 0, null, new long[] {sessionId});
        if (r.mCode != RESPONSE_OK) {
            throw new PtpExceptions.PtpProtocolViolation(String.format("OpenSession failed (response 0x%04x)", r.mCode));
        }
        // The new session's first operation runs under transaction id 1.
        mLastTransactionId = 0;
        PtpSession session = new PtpSession(this);
        mSessions.add(session);
        return session;
    }

    /**
     * Closes the transport; open sessions are dropped without CloseSession.
     */
    public void close() throws PtpTransport.TransportError {
        mSessions.clear();
        mTransport.close();
    }

    public List<PtpSession> getSessions() {
        // A read-only view of the live list, so sessions opened or closed later show through.
        return Collections.unmodifiableList(mSessions);
    }

    public PtpTransport.PtpAddress getAddress() {
        return mAddress;
    }

    public PtpDataType.DeviceInfoDataSet getDeviceInfo() {
        return mDeviceInfo;
    }

    public boolean isConnected() {
        return mTransport.isConnected();
    }

    public void registerListener(EventCallbacks listener) {
        mListeners.add(listener);
    }

    /**
     * Runs one operation of a session under the next transaction id.
     */
    synchronized PtpTransport.Response operation(int code, PtpSession.DataLoadListener listener, long... params)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation {
        // Synchronized on the connection, so only one operation is on the transport at a time and
        // ids rise by one per operation: 1, 2, 3 after OpenSession.
        return execute(code, ++mLastTransactionId, listener, params);
    }

    void removeSession(PtpSession session) {
        mSessions.remove(session);
    }

    private PtpTransport.Response execute(int code, int transactionId, PtpSession.DataLoadListener listener, long[] params)
            throws PtpTransport.TransportError, PtpExceptions.PtpProtocolViolation {
        PtpTransport.Response r = mTransport.operation(code, transactionId, params, listener);
        // A response to another transaction means the exchange is out of step, so it is refused
        // rather than returned.
        if (r.mTransactionId != transactionId) {
            throw new PtpExceptions.PtpProtocolViolation("Response to transaction " + r.mTransactionId
                    + " received for transaction " + transactionId);
        }
        return r;
    }
}
