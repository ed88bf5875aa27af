/*
 * Checks how PtpIpConnector.doInBackground reports three outcomes against a PtpIpCamera on a
 * loopback port that accepts only the host GUID carrying the MAC 02:00:00:aa:bb:cc. The same
 * Params are reused while only the GUID changes and then the camera is closed. The test also
 * checks MacAddress parsing and formatting.
 */
package com.belmedex.raw2dng;

import static org.junit.Assert.*;

import com.belmedex.libptp.PtpTransport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import standin.camera.PtpIpCamera;

/**
 * The connector's outcomes against the stand-in camera on a loopback port, and MAC address parsing.
 */
@RunWith(RobolectricTestRunner.class)
public class PtpIpConnectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void initFailIsRefusedAndLinkFailureIsError() throws Exception {
        PtpIpCamera camera = new PtpIpCamera(tmp.newFolder(), 0, "02:00:00:aa:bb:cc").start();
        // Port 0 in the camera's constructor lets it bind any free port, which getPort then
        // reports. This GUID does not carry the expected MAC, so the camera answers with Init
        // Fail.
        PtpIpConnector.Params p = new PtpIpConnector.Params(null, InetAddress.getLoopbackAddress(), camera.getPort(), new short[16]);
        PtpIpConnector.ConnectionResult r = new PtpIpConnector().doInBackground(p);
        assertEquals(PtpIpConnector.ConnectionResult.ResultStatus.REFUSED, r.mStatus);
        assertTrue(r.mException instanceof PtpTransport.TransportOperationFailed);
        assertNull(r.mSession);

        // Eight zeros, 0xff 0xff, then the MAC bytes 02 00 00 aa bb cc, the exact GUID the
        // camera's constructor derives from its MAC string.
        p.mGuid = new short[] {0, 0, 0, 0, 0, 0, 0, 0, 0xff, 0xff, 2, 0, 0, 0xaa, 0xbb, 0xcc};
        r = new PtpIpConnector().doInBackground(p);
        assertEquals(PtpIpConnector.ConnectionResult.ResultStatus.SUCCESS, r.mStatus);
        assertEquals(PtpIpCamera.MODEL, r.mSession.getConnection().getDeviceInfo().mModel.mString);
        // The camera's connection thread loops until its socket closes, so the session's
        // connection is closed here.
        r.mSession.getConnection().close();

        // With the server socket closed, the connect itself fails, so the result is ERROR with an
        // I/O error rather than REFUSED.
        camera.close();
        r = new PtpIpConnector().doInBackground(p);
        assertEquals(PtpIpConnector.ConnectionResult.ResultStatus.ERROR, r.mStatus);
        assertTrue(r.mException instanceof PtpTransport.TransportIOError);
    }

    @Test
    public void macAddressParsing() {
        PtpIpConnector.MacAddress mac = new PtpIpConnector.MacAddress("0A:1b:2c:3d:4e:5F");
        assertTrue(mac.isValid());
        // Hex digits in either case are accepted, and toString writes them back in lower case.
        assertArrayEquals(new short[] {0x0a, 0x1b, 0x2c, 0x3d, 0x4e, 0x5f}, mac.toShort());
        assertEquals("0a:1b:2c:3d:4e:5f", mac.toString());
        // The cases are null, empty, five groups, seven groups, a one-digit group, a non-hex digit
        // and dash separators.
        for (String bad : new String[] {null, "", "0a:1b:2c:3d:4e", "0a:1b:2c:3d:4e:5f:60", "0a:1b:2c:3d:4e:5", "0a:1b:2c:3d:4e:5g", "0a-1b-2c-3d-4e-5f"}) {
            mac = new PtpIpConnector.MacAddress(bad);
            assertFalse(bad, mac.isValid());
            assertNull(mac.toString());
        }
    }
}
