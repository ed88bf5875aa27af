package com.belmedex.libptp;

/**
 * An event sent by the device on its own: the event code and its (up to three) parameters.
 */
public class PtpEvent {
    public final int mEventCode;
    /**
     * Unsigned values, as many as the transport delivered. May be empty.
     */
    public final long[] mParams;

    public PtpEvent(int eventCode, long[] params) {
        mEventCode = eventCode;
        mParams = params;
    }
}
