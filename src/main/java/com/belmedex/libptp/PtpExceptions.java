package com.belmedex.libptp;

/**
 * Errors of the PTP layer. Both are checked and unrelated to PtpTransport.TransportError, so
 * callers can catch each of them separately.
 */
public class PtpExceptions {

    /**
     * The device answered in a way PTP does not allow: a response to another transaction, a
     * dataset that cannot be read, or a refused GetDeviceInfo, OpenSession or CloseSession.
     */
    public static class PtpProtocolViolation extends Exception {
        public PtpProtocolViolation(String message) {
            super(message);
        }

        public PtpProtocolViolation(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * The device answered an operation with a response code other than OK.
     */
    public static class OperationFailed extends Exception {
        /**
         * Thrown only after a complete, well-formed response with the matching transaction id, so
         * the connection's transaction ids stay in step.
         */
        public OperationFailed(String message) {
            super(message);
        }
    }
}
