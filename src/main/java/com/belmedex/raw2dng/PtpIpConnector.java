/*
 * Connects to a camera over PTP/IP in an AsyncTask and passes a ConnectionResult to a registered
 * listener once the work finishes. doInBackground uses only the first Params. It builds the
 * address and host id, connects, and opens a session. A TransportOperationFailed gives REFUSED,
 * and a TransportError or protocol violation gives ERROR. Both failure paths close the connection
 * and keep the exception. The nested MacAddress builds a six-byte hardware address from a
 * colon-separated string, a short array, or a lookup of an IP in the kernel's ARP table, and it
 * stays invalid when parsing fails.
 */
package com.belmedex.raw2dng;

import android.os.AsyncTask;
import android.util.Log;

import com.belmedex.libptp.PtpConnection;
import com.belmedex.libptp.PtpExceptions;
import com.belmedex.libptp.PtpSession;
import com.belmedex.libptp.PtpTransport;
import com.belmedex.libptp.ptpip.PtpIpConnection;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;

public class PtpIpConnector extends AsyncTask<PtpIpConnector.Params, Void, PtpIpConnector.ConnectionResult> {

    /**
     * Must be registered before the task finishes. If it is null, the result is dropped in
     * onPostExecute.
     */
    private PtpIpConnectorListener mListener;

    public static class Params {
        public MacAddress mCameraMac;
        public InetAddress mCameraIp;
        public int mPort;
        public short[] mGuid;

        public Params(MacAddress cameraMac, InetAddress cameraIp, int port, short[] guid) {
            mCameraMac = cameraMac;
            mCameraIp = cameraIp;
            mPort = port;
            mGuid = guid;
        }
    }

    /**
     * mSession is set only on SUCCESS, and mException only on REFUSED or ERROR. mConnectParams
     * always echoes the input, so the listener can tell which camera the result belongs to.
     */
    public static class ConnectionResult {
        public Params mConnectParams;
        public PtpSession mSession;

        enum ResultStatus {
            SUCCESS,
            REFUSED,
            ERROR
        }
        public ResultStatus mStatus;

        public Exception mException;
    }

    public interface PtpIpConnectorListener {
        void onConnectionResult(ConnectionResult result);
    }

    public void registerListener(PtpIpConnectorListener listener) {
        mListener = listener;
    }

    @Override
    protected ConnectionResult doInBackground(Params ... params) {
        PtpIpConnection.PtpIpAddress address = new PtpIpConnection.PtpIpAddress(params[0].mCameraIp, params[0].mPort);
        PtpIpConnection.PtpIpHostId hostId = new PtpIpConnection.PtpIpHostId(params[0].mGuid, "raw2dng Wifi-importer");

        ConnectionResult result = new ConnectionResult();
        result.mConnectParams = params[0];
        // Starts as SUCCESS, and only the catch blocks change it. Reaching the return without an
        // exception means a session was opened.
        result.mStatus = ConnectionResult.ResultStatus.SUCCESS;

        PtpConnection conn = new PtpConnection(new PtpIpConnection());
        try {
            conn.connect(address, hostId);
            // The session is opened only if connect returned normally. An exception from either
            // call goes straight to the catch blocks, leaving mSession null.
            result.mSession = conn.openSession();
        } catch (PtpTransport.TransportOperationFailed e) {
            // On a refusal or an error the connection is closed here.
            result.mStatus = ConnectionResult.ResultStatus.REFUSED;
            result.mException = e;
            // Close failures are swallowed, so the result still carries the original connection
            // exception.
            try {
                conn.close();
            } catch (Exception e1) {
                // ignore
            }

            Log.w(
                PtpIpConnector.this.getClass().getName(),
                "Camera (" + params[0].mCameraIp.getHostAddress() + ":"  + params[0].mPort + ") refused connection!", e
            );
        } catch (PtpTransport.TransportError | PtpExceptions.PtpProtocolViolation e) {
            result.mStatus = ConnectionResult.ResultStatus.ERROR;
            result.mException = e;
            try {
                conn.close();
            } catch (Exception e1) {
                // ignore
            }
            Log.w(
                PtpIpConnector.this.getClass().getName(),
                "Error connecting to camera (" + params[0].mCameraIp.getHostAddress() + ":"  + params[0].mPort + ")!", e
            );
        }

        return result;
    }

    @Override
    protected void onPostExecute(ConnectionResult result) {
        // AsyncTask runs onPostExecute on the UI thread, so the listener can update views
        // directly.
        if (mListener != null) {
            mListener.onConnectionResult(result);
        }
    }

    public static class MacAddress {
        /**
         * Stays null when no valid address could be built. isValid and toString depend on this.
         */
        private short[] mMac = null;

        public short[] toShort() {
            return mMac;
        }

        public MacAddress(String macAddress) {
            setFromString(macAddress);
        }

        public MacAddress(InetAddress ip) {
            this(ip, false);
        }

        public MacAddress(InetAddress ip, boolean pingFirst) {
            if (pingFirst) {
                try {
                    // Sends a 100 ms reachability probe so the kernel may add an ARP entry before
                    // the table is read. Its outcome and any IOException are ignored.
                    ip.isReachable(100);
                } catch (IOException e) {
                    // ignore
                }
            }
            resolveIp(ip);
        }

        public MacAddress(short[] mac) {
            mMac = mac;
        }

        /**
         * Accepts exactly six colon-separated chunks of two hex digits each, such as
         * "00:1a:2b:3c:4d:5e", which gives {0, 26, 43, 60, 77, 94}. Null or any bad chunk returns
         * early and leaves mMac unchanged.
         */
        private void setFromString(String macAddress) {
            if (macAddress == null) {
                return;
            }

            String[] chunks = macAddress.split(":");
            if (chunks.length != 6) {
                // invalid MAC address format
                return;
            }

            short[] mac = new short[6];
            for (int i = 0; i < 6; i++) {
                if (chunks[i].length() != 2) {
                    // invalid MAC address format
                    return;
                }

                try {
                    mac[i] = Short.valueOf(chunks[i], 16);
                } catch (NumberFormatException e) {
                    // invalid MAC address format
                    return;
                }
            }

            // Assigned only after all six chunks parse, so a failure partway through never leaves
            // a half-filled address.
            mMac = mac;
        }

        private void resolveIp(InetAddress lookupIp) {

            // Compared as text with the first column of each ARP table row, so the string forms
            // must match exactly.
            String lookupIpStr = lookupIp.getHostAddress();

            BufferedReader br = null;

            try {
                // query kernel to get mac address of device
                br = new BufferedReader(new FileReader("/proc/net/arp"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Splits on runs of spaces. The IP is in column 0 and the MAC in column 3, and
                    // the first matching row ends the search. Lines with fewer than four columns
                    // are skipped.
                    String[] parts = line.split(" +");

                    if (parts.length < 4) {
                        continue;
                    }

                    String ipAddress = parts[0];
                    if (lookupIpStr.equals(ipAddress)) {
                        // mac address is in fourth entry
                        setFromString(parts[3]);
                        break;
                    }
                }
            } catch (Exception e) {
                // file could not be read, no mac address available
            } finally {
                try {
                    // If the file never opened, br is still null, and the resulting exception is
                    // caught like any other close failure.
                    br.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        @Override
        public String toString() {
            if (mMac == null) {
                return null;
            }
            // Prints each byte as two lowercase hex digits, the same format that setFromString
            // accepts. An invalid address returns null instead of a string.
            return String.format("%02x:%02x:%02x:%02x:%02x:%02x", mMac[0], mMac[1], mMac[2], mMac[3], mMac[4], mMac[5]);
        }

        public boolean isValid() {
            return mMac != null;
        }
    }
}
