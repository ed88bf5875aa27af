/*
 * STAND-IN: this is not part of the app. It stands in for a Wi-Fi camera (a device) that
 * serves a folder over PTP/IP (ISO 15740 over CIPA DC-005) on a loopback port, for runs and
 * tests. It answers Init Command/Event requests, OpenSession, CloseSession, GetDeviceInfo,
 * GetStorageIDs, GetStorageInfo, GetObjectHandles, GetObjectInfo, GetObject and GetThumb on one
 * read-only storage; every other operation gets OperationNotSupported. It sends no events.
 *
 * Run: java standin.camera.PtpIpCamera FOLDER PORT [HOST_MAC]
 * With HOST_MAC (aa:bb:cc:dd:ee:ff) only the host GUID that carries that MAC is accepted
 * (eight zeros, 0xff 0xff, the six MAC bytes); others get Init Fail.
 */
package standin.camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PtpIpCamera implements Closeable {

    public static final int STORAGE_ID = 0x00010001;
    public static final String MODEL = "Stand-in Camera";

    private static final int OK = 0x2001;
    private static final int OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int INVALID_STORAGE_ID = 0x2008;
    private static final int INVALID_OBJECT_HANDLE = 0x2009;
    private static final int NO_THUMBNAIL_PRESENT = 0x2010;
    private static final int[] OPERATIONS = {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A};
    private static final byte[] CAMERA_GUID = "stand-in-camera!".getBytes(StandardCharsets.US_ASCII);
    private static final List<String> RAW_EXTENSIONS =
            Arrays.asList("dng", "cr2", "cr3", "crw", "nef", "nrw", "arw", "srf", "sr2", "orf", "rw2", "raf", "pef", "srw", "3fr", "erf", "kdc", "mrw", "x3f");

    private final File mFolder;
    private final int mRequestedPort;
    private final byte[] mExpectedGuid; // null: any host GUID is accepted
    private ServerSocket mServer;
    private final List<Socket> mSockets = new ArrayList<>();
    private int mConnectionNumber = 0;

    /** Handle n (from 1) is mObjects.get(n - 1); a file keeps its handle for the camera's life. */
    private final List<File> mObjects = new ArrayList<>();
    private final Map<File, Integer> mHandles = new HashMap<>();

    /**
     * @param folder         the folder served as the camera's one storage
     * @param port           the loopback port to listen on, 0 for any free port
     * @param hostMacOrNull  "aa:bb:cc:dd:ee:ff" to accept only that host, null to accept any
     */
    public PtpIpCamera(File folder, int port, String hostMacOrNull) {
        mFolder = folder;
        mRequestedPort = port;
        if (hostMacOrNull == null) {
            mExpectedGuid = null;
        } else {
            // Same GUID as the app builds from a host MAC: eight zeros, 0xff 0xff, the MAC.
            String[] chunks = hostMacOrNull.split(":");
            if (chunks.length != 6) {
                throw new IllegalArgumentException("Invalid MAC address: " + hostMacOrNull);
            }
            mExpectedGuid = new byte[16];
            mExpectedGuid[8] = (byte) 0xff;
            mExpectedGuid[9] = (byte) 0xff;
            for (int i = 0; i < 6; i++) {
                mExpectedGuid[10 + i] = (byte) Integer.parseInt(chunks[i], 16);
            }
        }
    }

    /** Binds 127.0.0.1 and starts accepting connections on a daemon thread. */
    public PtpIpCamera start() throws IOException {
        mServer = new ServerSocket(mRequestedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = mServer.accept();
                    synchronized (mSockets) {
                        mSockets.add(s);
                    }
                    Thread c = new Thread(() -> serve(s), "PtpIpCamera connection");
                    c.setDaemon(true);
                    c.start();
                }
            } catch (IOException e) {
                // server socket closed
            }
        }, "PtpIpCamera accept");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** Stops listening and drops every open connection. */
    @Override
    public void close() throws IOException {
        mServer.close();
        synchronized (mSockets) {
            for (Socket s : mSockets) {
                s.close();
            }
            mSockets.clear();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java standin.camera.PtpIpCamera FOLDER PORT [HOST_MAC]");
            System.exit(2);
        }
        PtpIpCamera camera = new PtpIpCamera(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? args[2] : null).start();
        System.out.println("Stand-in camera serving " + args[0] + " on 127.0.0.1:" + camera.getPort());
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Handles one TCP connection: an Init Command Request starts a command/data connection, an Init Event Request an event connection. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            Packet p = Packet.read(in);
            if (p.mType == 3) { // Init Event Request -> Init Event Ack, then nothing is ever sent
                send(out, 4, new Buf());
                while (in.read() >= 0) {
                    // events are not produced; wait for the host to close
                }
                return;
            }
            if (p.mType != 1) {
                return;
            }
            byte[] guid = Arrays.copyOfRange(p.mPayload, 0, 16);
            if (mExpectedGuid != null && !Arrays.equals(guid, mExpectedGuid)) {
                send(out, 5, new Buf().u32(1)); // Init Fail: rejected initiator
                return;
            }
            int number;
            synchronized (this) {
                number = ++mConnectionNumber;
            }
            Buf ack = new Buf().u32(number);
            ack.write(CAMERA_GUID, 0, 16);
            ack.write(MODEL.getBytes(StandardCharsets.UTF_16LE), 0, MODEL.length() * 2);
            send(out, 2, ack.u16(0).u32(0x00010000));
            while (true) {
                p = Packet.read(in);
                if (p.mType == 6) {
                    operation(out, p);
                }
            }
        } catch (IOException e) {
            // connection closed or dropped
        }
    }

    /** Runs one Operation Request packet: data phase u32, code u16, transaction id u32, parameters. */
    private void operation(OutputStream out, Packet p) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(p.mPayload).order(ByteOrder.LITTLE_ENDIAN);
        bb.getInt();
        int code = bb.getShort() & 0xffff;
        // The transaction ID is echoed back unchecked. A PTP responder expects it to rise by one
        // per operation.
        int tid = bb.getInt();
        int[] params = new int[5];
        for (int i = 0; bb.remaining() >= 4 && i < 5; i++) {
            params[i] = bb.getInt();
        }
        int response = OK;
        byte[] data = null;
        switch (code) {
            case 0x1001: // GetDeviceInfo
                Buf d = new Buf().u16(100).u32(0).u16(0).str("").u16(0);
                d.u32(OPERATIONS.length);
                for (int op : OPERATIONS) {
                    d.u16(op);
                }
                d.u32(0).u32(0).u32(0); // events, device properties, capture formats
                d.u32(6).u16(0x3000).u16(0x3001).u16(0x3800).u16(0x3801).u16(0x380B).u16(0x380D);
                data = d.str("Stand-in").str(MODEL).str("1.0").str("0001").toByteArray();
                break;
            // Unlike a PTP responder, no session state is kept: OpenSession and CloseSession
            // always answer OK, and every operation is served with or without an open session.
            case 0x1002: // OpenSession
            case 0x1003: // CloseSession
                break;
            case 0x1004: // GetStorageIDs
                data = new Buf().u32(1).u32(STORAGE_ID).toByteArray();
                break;
            case 0x1005: // GetStorageInfo: removable RAM, generic hierarchical, read-only without deletion
                if (params[0] != STORAGE_ID) {
                    response = INVALID_STORAGE_ID;
                    break;
                }
                data = new Buf().u16(0x0004).u16(0x0002).u16(0x0001).u64(mFolder.getTotalSpace()).u64(0).u32(0)
                        .str("Stand-in storage").str(mFolder.getName()).toByteArray();
                break;
            case 0x1007: // GetObjectHandles(storage, format, parent)
                if (params[0] != -1 && params[0] != STORAGE_ID) {
                    response = INVALID_STORAGE_ID;
                    break;
                }
                // The format parameter is ignored and every object is listed. A PTP responder
                // either filters by a nonzero format or answers SpecificationByFormatUnsupported.
                List<Integer> handles = new ArrayList<>();
                if (params[2] == -1) {
                    list(mFolder, false, handles);
                } else if (params[2] == 0) {
                    list(mFolder, true, handles);
                } else if (object(params[2]) == null) {
                    response = INVALID_OBJECT_HANDLE;
                    break;
                } else {
                    list(object(params[2]), false, handles);
                }
                Buf h = new Buf().u32(handles.size());
                for (int handle : handles) {
                    h.u32(handle);
                }
                data = h.toByteArray();
                break;
            case 0x1008: // GetObjectInfo
            case 0x1009: // GetObject
            case 0x100A: // GetThumb
                File f = object(params[0]);
                if (f == null) {
                    response = INVALID_OBJECT_HANDLE;
                } else if (code == 0x1008) {
                    data = objectInfo(f);
                } else if (code == 0x1009) {
                    data = Files.readAllBytes(f.toPath());
                } else if (formatCode(f) == 0x3801) {
                    data = Files.readAllBytes(f.toPath()); // a JPEG is its own thumbnail
                } else {
                    response = NO_THUMBNAIL_PRESENT;
                }
                break;
            default:
                response = OPERATION_NOT_SUPPORTED;
                break;
        }
        if (data != null) {
            // Start Data (total length), Data packets of up to 64 KiB, End Data with the rest
            send(out, 9, new Buf().u32(tid).u64(data.length));
            int pos = 0;
            final int chunk = 65536;
            for (; data.length - pos > chunk; pos += chunk) {
                Buf c = new Buf().u32(tid);
                c.write(data, pos, chunk);
                send(out, 10, c);
            }
            Buf end = new Buf().u32(tid);
            end.write(data, pos, data.length - pos);
            send(out, 12, end);
        }
        send(out, 7, new Buf().u16(response).u32(tid));
    }

    private byte[] objectInfo(File f) {
        int format = formatCode(f);
        boolean thumb = format == 0x3801;
        File parent = f.getParentFile();
        int parentHandle = parent.equals(mFolder) ? 0 : handle(parent);
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(new Date(f.lastModified()));
        int size = f.isDirectory() ? 0 : (int) Math.min(f.length(), 0xffffffffL);
        return new Buf().u32(STORAGE_ID).u16(format).u16(0).u32(size)
                .u16(thumb ? 0x3801 : 0x3000).u32(thumb ? size : 0).u32(0).u32(0) // thumb format, size, width, height
                .u32(0).u32(0).u32(0) // image width, height, bit depth
                .u32(parentHandle).u16(f.isDirectory() ? 0x0001 : 0).u32(0).u32(0)
                .str(f.getName()).str(date).str(date).str("").toByteArray();
    }

    /** Format code by file type: folders are associations, raw files undefined images. */
    private static int formatCode(File f) {
        if (f.isDirectory()) {
            return 0x3001;
        }
        String name = f.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
        switch (ext) {
            case "jpg":
            case "jpeg":
                return 0x3801;
            case "tif":
            case "tiff":
                return 0x380D;
            case "png":
                return 0x380B;
            default:
                return RAW_EXTENSIONS.contains(ext) ? 0x3800 : 0x3000;
        }
    }

    /** Adds the handles of the folder's children (sorted by name), and with all also of everything below them. */
    private void list(File folder, boolean all, List<Integer> handles) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File c : children) {
            handles.add(handle(c));
            if (all && c.isDirectory()) {
                list(c, true, handles);
            }
        }
    }

    private synchronized int handle(File f) {
        Integer h = mHandles.get(f);
        if (h == null) {
            mObjects.add(f);
            h = mObjects.size();
            mHandles.put(f, h);
        }
        return h;
    }

    private synchronized File object(int handle) {
        return handle >= 1 && handle <= mObjects.size() ? mObjects.get(handle - 1) : null;
    }

    private static void send(OutputStream out, int type, Buf payload) throws IOException {
        byte[] body = payload.toByteArray();
        out.write(new Buf().u32(body.length + 8).u32(type).toByteArray());
        out.write(body);
        out.flush();
    }

    private static class Packet {
        int mType;
        byte[] mPayload;

        static Packet read(DataInputStream in) throws IOException {
            Packet p = new Packet();
            int length = Integer.reverseBytes(in.readInt());
            p.mType = Integer.reverseBytes(in.readInt());
            p.mPayload = new byte[length - 8];
            in.readFully(p.mPayload);
            return p;
        }
    }

    /** Little-endian writer for packets and datasets. */
    private static class Buf extends ByteArrayOutputStream {
        Buf u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Buf u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Buf u64(long v) {
            return u32((int) v).u32((int) (v >> 32));
        }

        /** PTP string: uint8 count of UTF-16LE units including the terminator, 0 for empty. */
        Buf str(String s) {
            if (s.isEmpty()) {
                write(0);
                return this;
            }
            write(s.length() + 1);
            for (char c : s.toCharArray()) {
                u16(c);
            }
            return u16(0);
        }
    }
}
