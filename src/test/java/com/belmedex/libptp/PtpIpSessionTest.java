/*
 * Runs the PTP layer over PTP/IP against PtpIpCamera, which serves a temp card folder on a
 * loopback port. setUp fills the card, starts the camera, connects and opens a session. tearDown
 * closes the connection and then the camera. The tests read storage and object datasets and object
 * data back, and check that a refused operation raises OperationFailed with the response code in
 * its message while later commands still work. They also check that closing the camera reaches the
 * listener and later commands as TransportIOError.
 */
package com.belmedex.libptp;

import static org.junit.Assert.*;

import com.belmedex.libptp.PtpDataType.ObjectFormatCode.ObjectType;
import com.belmedex.libptp.ptpip.PtpIpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import standin.camera.PtpIpCamera;

/**
 * libptp over PTP/IP against the stand-in camera on a loopback port: packets, data phases and
 * datasets read back, and how failures surface.
 */
public class PtpIpSessionTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * 150000 bytes, so one transfer spans several data packets.
     */
    private final byte[] raw = new byte[150000];
    private File card;
    private PtpIpCamera camera;
    private PtpConnection conn;
    private PtpSession session;

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        new File(card, "DCIM").mkdir();
        // A fixed seed gives the same bytes on every run.
        new Random(2).nextBytes(raw);
        // The same raw bytes go into one nested file and one root file. A tiny JPG and an empty
        // text file cover the other format types.
        Files.write(new File(card, "DCIM/IMG_3.NEF").toPath(), raw);
        Files.write(new File(card, "IMG_1.CR2").toPath(), raw);
        Files.write(new File(card, "IMG_2.JPG").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(card, "notes.txt").toPath(), new byte[0]);
        // The port is read back with getPort when connecting.
        camera = new PtpIpCamera(card, 0, null).start();
        conn = new PtpConnection(new PtpIpConnection());
        conn.connect(new PtpIpConnection.PtpIpAddress(InetAddress.getLoopbackAddress(), camera.getPort()),
                new PtpIpConnection.PtpIpHostId(new short[16], "test"));
        session = conn.openSession();
    }

    @After
    public void tearDown() throws Exception {
        conn.close();
        camera.close();
    }

    @Test
    public void datasetsAndObjectsReadBack() throws Exception {
        assertEquals("Stand-in Stand-in Camera (0001)", conn.getDeviceInfo().toString());
        PtpDataType.StorageID[] ids = session.getStorageIDs();
        assertEquals(1, ids.length);
        assertEquals(PtpIpCamera.STORAGE_ID, ids[0].mValue);
        PtpDataType.StorageInfoDataSet storage = session.getStorageInfo(ids[0]);
        assertEquals("card", storage.mVolumeLabel.mString);
        assertEquals("Stand-in storage", storage.mStorageDescription.mString);

        // A parent of -1 lists the storage's root objects. The map keeps the order in which the
        // handles came back.
        Map<String, PtpDataType.ObjectHandle> root = list(ids[0], -1);
        assertEquals("[DCIM, IMG_1.CR2, IMG_2.JPG, notes.txt]", root.keySet().toString());
        List<ObjectType> types = new ArrayList<>();
        for (PtpDataType.ObjectHandle h : root.values()) {
            types.add(session.getObjectInfo(h).mObjectFormatCode.getType());
        }
        // The types are in the same order as the names above: folder, raw, image, other.
        assertEquals("[ASSOCIATION, RAW, IMAGE, OTHER]", types.toString());
        assertEquals("[IMG_3.NEF]", list(ids[0], root.get("DCIM").mValue).keySet().toString());
        // Storage -1 with parent 0 returns every object on the card, nested ones included: DCIM,
        // the three root files and IMG_3.NEF make 5.
        assertEquals(5, list(new PtpDataType.StorageID(-1), 0).size());
        assertEquals(ObjectType.RAW, new PtpDataType.ObjectFormatCode(0xB103).getType()); // vendor raw format

        PtpDataType.ObjectInfoDataSet cr2 = session.getObjectInfo(root.get("IMG_1.CR2"));
        // The compressed size is the file's byte count.
        assertEquals(raw.length, cr2.mObjectCompressedSize.mValue);
        // Both times are cut to whole seconds before they are compared.
        assertEquals(new File(card, "IMG_1.CR2").lastModified() / 1000, cr2.mModificationDate.mDate.getTime() / 1000);
        assertEquals(ObjectType.IMAGE, session.getObjectInfo(root.get("IMG_2.JPG")).mThumbFormat.getType());

        // 150000 bytes come as Start Data, two Data packets and End Data
        List<String> progress = new ArrayList<>();
        assertArrayEquals(raw, session.getObject(root.get("IMG_1.CR2"), (n, total) -> progress.add(n + "/" + total)));
        // Progress is cumulative per packet: 65536 bytes, then 131072, then the last 18928 bytes
        // make up the 150000 total.
        assertEquals("[65536/150000, 131072/150000, 150000/150000]", progress.toString());
        assertArrayEquals(new byte[] {1, 2, 3}, session.getThumb(root.get("IMG_2.JPG")));

        session.close();
        // Closing the session removes it from the connection but leaves the connection up.
        assertTrue(conn.getSessions().isEmpty());
        assertTrue(conn.isConnected());
    }

    @Test
    public void refusedOperationIsOperationFailed() throws Exception {
        // The raw file's handle, used below for a thumbnail request that the camera refuses.
        PtpDataType.ObjectHandle cr2 = list(new PtpDataType.StorageID(PtpIpCamera.STORAGE_ID), -1).get("IMG_1.CR2");
        try {
            // The camera never handed out handle 999.
            session.getObjectInfo(new PtpDataType.ObjectHandle(999));
            fail();
        } catch (PtpExceptions.OperationFailed e) {
            assertTrue(e.getMessage(), e.getMessage().contains("0x2009"));
        }
        try {
            session.getThumb(cr2); // a raw: no thumbnail present
            fail();
        } catch (PtpExceptions.OperationFailed e) {
            assertTrue(e.getMessage(), e.getMessage().contains("0x2010"));
        }
        assertEquals(1, session.getStorageIDs().length); // the link stays in step
    }

    @Test
    public void droppedConnectionIsTransportError() throws Exception {
        AtomicReference<Exception> error = new AtomicReference<>();
        conn.registerListener(new PtpConnection.EventCallbacks() {
            public void onEvent(PtpEvent e) {
            }

            public void onError(Exception e) {
                error.set(e);
            }
        });
        // Closing the camera drops the link from its side.
        camera.close();
        // Polls up to 100 times at 50 ms, about five seconds, for the error to reach the listener.
        for (int i = 0; i < 100 && error.get() == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(error.get() instanceof PtpTransport.TransportIOError);
        assertFalse(conn.isConnected());
        try {
            session.getStorageIDs();
            fail();
        } catch (PtpTransport.TransportIOError e) {
            // the command connection is gone too
        }
    }

    /**
     * Maps each file name to its handle in the order getObjectHandles returns them. A repeated
     * name keeps the later handle.
     */
    private Map<String, PtpDataType.ObjectHandle> list(PtpDataType.StorageID storage, long parent) throws Exception {
        Map<String, PtpDataType.ObjectHandle> ret = new LinkedHashMap<>();
        for (PtpDataType.ObjectHandle h : session.getObjectHandles(storage, new PtpDataType.ObjectHandle(parent))) {
            ret.put(session.getObjectInfo(h).mFilename.mString, h);
        }
        return ret;
    }
}
