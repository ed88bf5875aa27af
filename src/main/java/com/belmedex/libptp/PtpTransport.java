package com.belmedex.libptp;

/**
 * Carries PTP operations, their data phase and the device's events over one kind of link
 * (e.g. PTP/IP). A PtpConnection drives one transport.
 */
public interface PtpTransport {

    /**
     * Where the device is reached; its toString names the address.
     */
    interface PtpAddress {
    }

    /**
     * How this host introduces itself to the device.
     */
    interface PtpHostId {
    }

    /**
     * The device's answer to one operation: response code, transaction id and the bytes of the
     * data phase (empty when there was none).
     */
    class Response {
        public final int mCode;
        public final int mTransactionId;
        /**
         * PtpSession wraps this without a null check, so implementations give an empty array when
         * there was no data phase.
         */
        public final byte[] mData;

        public Response(int code, int transactionId, byte[] data) {
            mCode = code;
            mTransactionId = transactionId;
            mData = data;
        }
    }

    /**
     * Opens the link; from then on the device's events and a lost link are reported to events.
     */
    void connect(PtpAddress address, PtpHostId hostId, PtpConnection.EventCallbacks events) throws TransportError;

    /**
     * Sends one operation request (with no data or data to come from the device), receives its
     * data phase, reporting progress to listener if given, and returns the response.
     */
    Response operation(int code, int transactionId, long[] params, PtpSession.DataLoadListener listener) throws TransportError;

    /**
     * PtpConnection calls this after dropping its sessions, without sending CloseSession.
     */
    void close() throws TransportError;

    boolean isConnected();

    /**
     * Any failure of the link. The subclasses tell which kind.
     */
    class TransportError extends Exception {
        public TransportError(String message) {
            super(message);
        }

        /**
         * Used for an IOException of the link, wrapped as TransportIOError.
         */
        public TransportError(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The link could not be opened, broke or was closed.
     */
    class TransportIOError extends TransportError {
        public TransportIOError(Throwable cause) {
            super(cause);
        }
    }

    /**
     * The device sent a packet the transport cannot use.
     */
    class TransportDataError extends TransportError {
        /**
         * The message names the problem, such as a too-short packet or an unexpected packet type.
         */
        public TransportDataError(String message) {
            super(message);
        }
    }

    /**
     * The device refused the connection (e.g. a PTP/IP Init Fail).
     */
    class TransportOperationFailed extends TransportError {
        public TransportOperationFailed(String message) {
            super(message);
        }
    }
}
