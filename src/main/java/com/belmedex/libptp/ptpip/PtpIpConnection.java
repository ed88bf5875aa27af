/*
 * PtpTransport over PTP/IP, using two sockets to one address and port. connect runs the handshake
 * on the command socket; the connection number in its ack is then sent on the event socket, after
 * which a daemon thread reads events. operation is synchronized, so one request with its data and
 * response packets holds the command socket at a time. close and the event thread share
 * mConnected, which decides whether a broken event socket is reported through onError.
 */
package com.belmedex.libptp.ptpip;

import com.belmedex.libptp.PtpConnection;
import com.belmedex.libptp.PtpEvent;
import com.belmedex.libptp.PtpSession;
import com.belmedex.libptp.PtpTransport;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * PTP over PTP/IP (CIPA DC-005): a command/data TCP connection and an event TCP connection to the
 * camera. Every packet is a uint32 length (header included), a uint32 type and the payload, all
 * little-endian.
 */
public class PtpIpConnection implements PtpTransport {

    /**
     * connect casts the PtpAddress to this type, so only this address type works with this
     * transport.
     */
    public static class PtpIpAddress implements PtpTransport.PtpAddress {
        private final InetAddress mAddress;
        private final int mPort;

        public PtpIpAddress(InetAddress address, int port) {
            mAddress = address;
            mPort = port;
        }

        @Override
        public String toString() {
            return mAddress.getHostAddress() + ":" + mPort;
        }
    }

    /**
     * The 16 GUID bytes (as values 0..255) and the friendly name this host sends to the camera.
     */
    public static class PtpIpHostId implements PtpTransport.PtpHostId {
        /**
         * connect writes every element into a 16-byte slot, so the array must hold exactly 16
         * values for the packet to match its size.
         */
        private final short[] mGuid;
        private final String mName;

        public PtpIpHostId(short[] guid, String name) {
            mGuid = guid;
            mName = name;
        }
    }

    /**
     * Values written into and compared with the second header word; types not handled are an error
     * in operation and are skipped by the event reader.
     */
    private static final int INIT_COMMAND_REQUEST = 1;
    private static final int INIT_COMMAND_ACK = 2;
    private static final int INIT_EVENT_REQUEST = 3;
    private static final int INIT_EVENT_ACK = 4;
    private static final int INIT_FAIL = 5;
    private static final int OPERATION_REQUEST = 6;
    private static final int OPERATION_RESPONSE = 7;
    private static final int EVENT = 8;
    private static final int START_DATA = 9;
    private static final int DATA = 10;
    private static final int END_DATA = 12;
    private static final int PROBE_REQUEST = 13;
    private static final int PROBE_RESPONSE = 14;

    /**
     * Sent last in the Init Command Request; the version in the ack is not checked.
     */
    private static final int PROTOCOL_VERSION = 0x00010000;
    /**
     * Sent in every Operation Request: this transport never sends data to the camera, it only
     * receives it.
     */
    private static final int DATA_PHASE_NONE_OR_IN = 1;
    /**
     * Length word plus type word; the length word counts these 8 bytes too.
     */
    private static final int HEADER_LENGTH = 8;

    private Socket mCommandSocket;
    private DataInputStream mCommandIn;
    private OutputStream mCommandOut;
    private Socket mEventSocket;
    /**
     * Volatile because close and connect write it on the caller's thread while the event reader
     * reads and clears it.
     */
    private volatile boolean mConnected = false;

    /**
     * Init Command Request / Ack on the command connection, then Init Event Request / Ack on the
     * event connection; an Init Fail on either is TransportOperationFailed. On failure both
     * connections are closed again.
     */
    @Override
    public void connect(PtpAddress address, PtpHostId hostId, PtpConnection.EventCallbacks events) throws TransportError {
        PtpIpAddress a = (PtpIpAddress) address;
        PtpIpHostId h = (PtpIpHostId) hostId;
        DataInputStream eventIn;
        try {
            mCommandSocket = new Socket(a.mAddress, a.mPort);
            mCommandIn = new DataInputStream(new BufferedInputStream(mCommandSocket.getInputStream()));
            mCommandOut = mCommandSocket.getOutputStream();

            // Sent as UTF-16LE with a two-byte terminating 0; for example "Ab" becomes 6 bytes,
            // making the payload 16 + 6 + 4 = 26.
            byte[] name = (h.mName + "\0").getBytes(StandardCharsets.UTF_16LE);
            ByteBuffer request = packet(INIT_COMMAND_REQUEST, 16 + name.length + 4);
            for (short b : h.mGuid) {
                request.put((byte) b);
            }
            request.put(name).putInt(PROTOCOL_VERSION);
            mCommandOut.write(request.array());
            // the ack's GUID, name and version are not used
            int connectionNumber = readInitAck(mCommandIn, INIT_COMMAND_ACK).getInt();

            // Opened only after the command ack, because the Init Event Request carries the
            // connection number taken from that ack.
            mEventSocket = new Socket(a.mAddress, a.mPort);
            eventIn = new DataInputStream(new BufferedInputStream(mEventSocket.getInputStream()));
            mEventSocket.getOutputStream().write(packet(INIT_EVENT_REQUEST, 4).putInt(connectionNumber).array());
            readInitAck(eventIn, INIT_EVENT_ACK);
        } catch (IOException e) {
            // closeSockets goes through close, so mConnected is cleared and any socket opened so
            // far is closed.
            closeSockets();
            throw new TransportIOError(e);
        } catch (BufferUnderflowException e) {
            closeSockets();
            throw new TransportDataError("Init packet too short from camera");
        } catch (TransportError e) {
            closeSockets();
            throw e;
        }

        // Set before the reader starts, so a break of the event socket right away is still
        // reported.
        mConnected = true;
        Thread eventReader = new Thread(new EventReader(eventIn, events), "PTP/IP event reader");
        // Daemon, so a reader blocked on the socket does not keep the process alive; close ends it
        // by closing the socket.
        eventReader.setDaemon(true);
        eventReader.start();
    }

    /**
     * Operation Request, then Start Data, Data and End Data if the camera sends data, then the
     * Operation Response.
     */
    @Override
    public synchronized Response operation(int code, int transactionId, long[] params, PtpSession.DataLoadListener listener)
            throws TransportError {
        try {
            // Payload: data phase (4), code (2), transaction id (4), then 4 per parameter; two
            // parameters give 18 bytes plus the header.
            ByteBuffer request = packet(OPERATION_REQUEST, 4 + 2 + 4 + 4 * params.length);
            request.putInt(DATA_PHASE_NONE_OR_IN).putShort((short) code).putInt(transactionId);
            for (long p : params) {
                // Only the low 32 bits go out; 0xFFFFFFFFL and -1 produce the same four bytes.
                request.putInt((int) p);
            }
            mCommandOut.write(request.array());

            // Stays empty when there is no data phase, so Response.mData is never null.
            byte[] data = new byte[0];
            int received = 0;
            while (true) {
                int[] header = readHeader(mCommandIn);
                int length = header[0];
                int type = header[1];
                switch (type) {
                    case START_DATA: {
                        ByteBuffer b = read(mCommandIn, length);
                        b.getInt(); // transaction id
                        long total = b.getLong();
                        // Keeps the int cast and the allocation in range; a larger total would
                        // otherwise wrap negative.
                        if (total < 0 || total > Integer.MAX_VALUE - 8) {
                            throw new TransportDataError("Data phase too long: " + total + " bytes");
                        }
                        data = new byte[(int) total];
                        // A second Start Data restarts the buffer and drops what was already
                        // received.
                        received = 0;
                        break;
                    }
                    case DATA:
                    case END_DATA: {
                        // The payload starts with a 4-byte transaction id; for example a header
                        // length of 1036 gives payload 1028 and n = 1024.
                        int n = length - 4;
                        // Checked before reading, so an overrunning packet never writes past the
                        // array.
                        if (n < 0 || n > data.length - received) {
                            throw new TransportDataError("More data than announced by the camera");
                        }
                        // Read straight from the stream so the data goes directly into the result
                        // array without a second copy.
                        mCommandIn.readInt(); // transaction id
                        mCommandIn.readFully(data, received, n);
                        received += n;
                        if (listener != null) {
                            listener.onDataLoaded(received, data.length);
                        }
                        break;
                    }
                    case OPERATION_RESPONSE: {
                        // the response parameters are not used
                        ByteBuffer b = read(mCommandIn, length);
                        int responseCode = b.getShort() & 0xFFFF;
                        int responseTransactionId = b.getInt();
                        // Trimmed when the camera sent less than announced; otherwise the same
                        // array is returned without copying.
                        return new Response(responseCode, responseTransactionId,
                                received < data.length ? Arrays.copyOf(data, received) : data);
                    }
                    default:
                        throw new TransportDataError("Unexpected packet type " + type + " on the command connection");
                }
            }
        } catch (IOException e) {
            throw new TransportIOError(e);
        } catch (BufferUnderflowException e) {
            throw new TransportDataError("Packet too short from camera");
        }
    }

    @Override
    public void close() throws TransportError {
        // Cleared before closing, so the event reader, woken by the closed socket, does not call
        // onError.
        mConnected = false;
        try {
            if (mCommandSocket != null) {
                mCommandSocket.close();
            }
            if (mEventSocket != null) {
                mEventSocket.close();
            }
        } catch (IOException e) {
            throw new TransportIOError(e);
        }
    }

    @Override
    public boolean isConnected() {
        // False after close or once the event reader sees its socket break; a failing command
        // socket alone leaves it unchanged.
        return mConnected;
    }

    /**
     * Reads the event connection until it breaks: Event packets go to the callbacks, Probe
     * Requests are answered. A break that close() did not cause is reported as onError.
     */
    private class EventReader implements Runnable {
        private final DataInputStream mIn;
        private final PtpConnection.EventCallbacks mEvents;

        EventReader(DataInputStream in, PtpConnection.EventCallbacks events) {
            mIn = in;
            mEvents = events;
        }

        @Override
        public void run() {
            // Set by whichever catch ends the loop, which leaves only by an exception.
            TransportError error;
            try {
                while (true) {
                    int[] header = readHeader(mIn);
                    int type = header[1];
                    // The whole payload is read before the type is checked, so unknown packets are
                    // skipped and the framing stays intact.
                    ByteBuffer b = read(mIn, header[0]);
                    if (type == EVENT) {
                        int eventCode = b.getShort() & 0xFFFF;
                        b.getInt(); // transaction id
                        // Everything after the code and the transaction id is read as 4-byte
                        // parameters; a remainder under 4 bytes is ignored.
                        long[] params = new long[b.remaining() / 4];
                        for (int i = 0; i < params.length; i++) {
                            params[i] = b.getInt() & 0xFFFFFFFFL;
                        }
                        // Runs on this thread, so a slow callback delays later events and probe
                        // replies.
                        mEvents.onEvent(new PtpEvent(eventCode, params));
                    } else if (type == PROBE_REQUEST) {
                        mEventSocket.getOutputStream().write(packet(PROBE_RESPONSE, 0).array());
                    }
                }
            } catch (IOException e) {
                error = new TransportIOError(e);
            } catch (BufferUnderflowException e) {
                error = new TransportDataError("Packet too short from camera");
            } catch (TransportDataError e) {
                error = e;
            }
            // A deliberate close has already cleared the flag, so the thread ends silently; an
            // unexpected break is reported once.
            if (mConnected) {
                mConnected = false;
                mEvents.onError(error);
            }
        }
    }

    private void closeSockets() {
        try {
            // close shuts whichever sockets exist; its own error is swallowed so the original
            // failure is the one thrown.
            close();
        } catch (TransportError e) {
            // already failing
        }
    }

    /**
     * The payload of the expected init ack; an Init Fail is the camera refusing this host.
     */
    private static ByteBuffer readInitAck(DataInputStream in, int expectedType) throws IOException, TransportError {
        int[] header = readHeader(in);
        int type = header[1];
        ByteBuffer payload = read(in, header[0]);
        // Reading the payload first makes the reason word available; an Init Fail too short for it
        // underflows, which connect maps to TransportDataError.
        if (type == INIT_FAIL) {
            throw new TransportOperationFailed(String.format("Camera refused the connection (reason 0x%08x)", payload.getInt()));
        }
        if (type != expectedType) {
            throw new TransportDataError("Unexpected packet type " + type + ", expected " + expectedType);
        }
        return payload;
    }

    /**
     * Reads a packet header: the length of the payload that follows, and the packet type.
     */
    private static int[] readHeader(DataInputStream in) throws IOException, TransportDataError {
        ByteBuffer header = read(in, HEADER_LENGTH);
        // For example, a length word of 8 means an empty payload; anything below 8 is rejected.
        int length = header.getInt() - HEADER_LENGTH;
        if (length < 0) {
            throw new TransportDataError("Invalid packet length " + (length + HEADER_LENGTH));
        }
        return new int[]{length, header.getInt()};
    }

    private static ByteBuffer read(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        // Blocks until all n bytes arrive and throws EOFException if the stream ends first.
        in.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * A packet buffer with the header written, positioned at the payload.
     */
    private static ByteBuffer packet(int type, int payloadLength) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH + payloadLength).order(ByteOrder.LITTLE_ENDIAN);
        // The length word includes the header, so callers must put exactly payloadLength bytes
        // before sending array().
        b.putInt(HEADER_LENGTH + payloadLength).putInt(type);
        return b;
    }
}
