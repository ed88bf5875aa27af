/*
 * Drives pairing with a PTP/IP camera over Wi-Fi. A broadcast receiver tracks Wi-Fi state, and
 * onConnectionChange starts or stops DNS-SD discovery of "_ptp._tcp" services; each found service
 * is resolved and shown as a row with a connect button. A click runs a PtpIpConnector with a GUID
 * built from a host MAC, and its outcome comes back in onConnectionResult. Success registers the
 * session with the PTP backend, stores the host MAC under the camera MAC and finishes with
 * RESULT_OK; a refusal looks up the camera MAC and a stored host MAC, then falls back to asking
 * the user. The connector sits in a retained DataFragment and the dialog is found by tag, so both
 * re-attach to a recreated activity.
 */
package com.belmedex.raw2dng;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BulletSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.backend.PtpBackend;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/***********************
 * Scan for supported cameras in network:
 *
 * - Use DNS-SD service to find cameras in same network and display "Connect device to camera
 *   network to continue" prompt to user
 * - When device has found a device it can communicate with (PTP/IP capable camera) then display it
 *   in discovered device view
 * - Once the user has confirmed that this is the right camera => send PtpIp Connection Init Packet
 *   to camera which should show a prompt on the camera
 * - Once the user confirms the connection attempt on the camera, it sends a reply => register
 *   camera in system
 *
 */
public class CameraConnectActivity extends Activity
        implements NsdManager.DiscoveryListener, PtpIpConnector.PtpIpConnectorListener,
        RetainedDialog.ViewDialog.DialogCallback
{
    /**
     * Tag of the retained DataFragment that holds the running connector.
     */
    private static final String TAG_CONNECTOR = "TAG_CONNECTOR";
    /**
     * Tag shared by the MAC input dialog and the error dialog, so onCreate can find a dialog that
     * outlived the previous instance.
     */
    private final String TAG_DIALOG = "TAG_DIALOG";

    private NsdManager mNsdManager;
    private ConnectivityManager mConnManager;
    private WifiManager mWifiManager;
    /**
     * Wi-Fi MAC reported by WifiManager while connected; set back to null on disconnect.
     */
    private String mMacAddress = null;

    @SuppressWarnings("FieldCanBeLocal")
    private BroadcastReceiver mConnectionChangeReceiver;

    /**
     * Last Wi-Fi state acted on; the receiver calls onConnectionChange only when the polled state
     * differs from it.
     */
    private boolean mConnected = false;
    /**
     * Set by the discovery callbacks rather than when discovery is requested, so a request still
     * pending counts as not discovering.
     */
    private boolean mIsDiscovering = false;

    /**
     * Status rows: waiting for Wi-Fi, scanning for cameras, and connecting to the chosen camera.
     */
    View mWifiScanner, mCameraScanner, mCameraConnecting;

    // Lost services are removed on the discovery thread, found ones added on the UI thread.
    Map<NsdServiceInfo, View> mFoundCameras = new ConcurrentHashMap<>();

    /**
     * Retained across configuration changes, so a connection attempt keeps running and reports to
     * the new activity.
     */
    private DataFragment mData;

    // analytics
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Builds the text for a string resource where every line after the first gets a BulletSpan
     * with a 15 pixel gap.
     */
    private CharSequence createBulletList(int resId)
    {
        CharSequence text = getText(resId);
        SpannableString spannableString = new SpannableString(text);
        // Bullets start after the first line, so the first line stays a plain heading. For
        // "Title\nA\nB" start is 6, spans cover "A" (6..7) and "B" (8..9); a text with no newline
        // gets start 0 and the whole text is bulleted.
        int start = text.toString().indexOf("\n") + 1;
        while (start != -1)
        {
            int find = text.toString().indexOf("\n", start);
            // The last line has no trailing newline, so its span ends at the end of the text
            // rather than on a newline.
            if (find == -1)
                find = text.length();
            spannableString.setSpan(new BulletSpan(15), start, find, 0);
            find ++;
            // The end of the text ends the loop here; otherwise start moves past the newline just
            // found.
            start = find >= text.length() ? -1 : find;
        }
        return spannableString;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cameraconnect_activity);
        // Default result, so leaving by any path other than a successful connection reports a
        // cancel.
        setResult(RESULT_CANCELED);

        // analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        mFirebaseAnalytics.logEvent("cameraConnect_open", null);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.cameraconnect_text_label);

        TextView tv = findViewById(R.id.cameraconnect_textview_constraints);
        tv.setText(createBulletList(R.string.cameraconnect_text_constraints));

        tv = findViewById(R.id.cameraconnect_textview_sony_instructions);
        tv.setText(createBulletList(R.string.cameraconnect_text_sony_instructions));

        mWifiScanner = findViewById(R.id.listitem_wifi_scanning);
        ((TextView)(mWifiScanner.findViewById(R.id.listitem_scanning_textview))).setText(R.string.listitem_waiting_wifi);
        mWifiScanner.setVisibility(View.VISIBLE);

        mCameraScanner = findViewById(R.id.listitem_camera_scanning);
        ((TextView)(mCameraScanner.findViewById(R.id.listitem_scanning_textview))).setText(R.string.listitem_scanning_camera);
        // The scanning row stays hidden until Wi-Fi is connected and discovery starts.
        mCameraScanner.setVisibility(View.GONE);

        mCameraConnecting = findViewById(R.id.listitem_camera_connecting);
        (mCameraConnecting.findViewById(R.id.listitem_camera_found_button)).setVisibility(View.GONE);
        (mCameraConnecting.findViewById(R.id.listitem_camera_found_connecting)).setVisibility(View.VISIBLE);
        mCameraConnecting.setVisibility(View.GONE);

        // The receiver ignores its arguments and reads Wi-Fi state from ConnectivityManager, which
        // is why onStart and onCancelClose can call it directly with nulls.
        mConnectionChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo networkInfo = mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                boolean isConnected = networkInfo.isConnected();

                if(isConnected != mConnected) {
                    onConnectionChange(isConnected);
                }
            }
        };

        mNsdManager = (NsdManager)getSystemService(NSD_SERVICE);
        mConnManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        mData = (DataFragment)getFragmentManager().findFragmentByTag(TAG_CONNECTOR);
        // First creation adds the fragment; after a rotation the retained one is found and reused.
        if (mData == null)
        {
            mData = new DataFragment();
            getFragmentManager().beginTransaction().add(mData, TAG_CONNECTOR).commit();
        }
        // A connector that survived recreation still points at the old activity, so it is
        // re-pointed here to deliver its result.
        if (mData.mConnector != null)
            mData.mConnector.registerListener(this);

        RetainedDialog.ViewDialog dialog = (RetainedDialog.ViewDialog)getFragmentManager().findFragmentByTag(TAG_DIALOG);
        // Same for a dialog still showing, so its buttons reach this instance.
        if (dialog != null)
            dialog.registerListener(this);
    }

    @Override
    public void	onStart()
    {
        super.onStart();

        // Resets to the disconnected state first, so the poll below sees any current Wi-Fi
        // connection as a change and starts discovery.
        onConnectionChange(false);

        // Polls the Wi-Fi state at once instead of waiting for the next connectivity broadcast.
        mConnectionChangeReceiver.onReceive(null, null);
        registerReceiver(mConnectionChangeReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void	onStop()
    {
        super.onStop();

        // Discovery and the receiver run only while the screen is visible; stopDiscovery also
        // removes all camera rows.
        unregisterReceiver(mConnectionChangeReceiver);
        stopDiscovery();
    }

    /**
     * Connection to WIFI network was established/destroyed -> must start/stop DNS-SD discovery
     * @param wifiConnected Whether the user is now connected to WIFI
     */
    public void onConnectionChange(boolean wifiConnected)
    {
        mConnected = wifiConnected;

        if (!mConnected)
        {
            mMacAddress = null;
            mWifiScanner.setVisibility(View.VISIBLE);
            // Clears the camera rows, stops discovery if it is running and hides the scanning row.
            stopDiscovery();
        }
        else
        {
            WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
            // Resetting mConnected to false means the next broadcast that reports a connection
            // triggers this method again.
            if (wifiInfo == null) // weird, but can happen...
            {
                Log.w(getClass().getName(), "Connection status mismatch: Connection broadcast received but WifiManager says not connected!");
                mConnected = false;
                return;
            }

            mMacAddress = wifiInfo.getMacAddress();

            mWifiScanner.setVisibility(View.GONE);
            mCameraScanner.setVisibility(View.VISIBLE);

            // Avoids starting a second discovery with the same listener while one is already
            // running.
            if (!mIsDiscovering)
                mNsdManager.discoverServices("_ptp._tcp", NsdManager.PROTOCOL_DNS_SD, this);
        }
    }

    /**
     * A failed start leaves mIsDiscovering false, so the next Wi-Fi connection change tries again.
     */
    @Override
    public void	onStartDiscoveryFailed(String serviceType, int errorCode)
    {}

    @Override
    public void	onStopDiscoveryFailed(String serviceType, int errorCode)
    {
        // Retries stopping whenever a stop request fails.
        mNsdManager.stopServiceDiscovery(this);
    }

    @Override
    public void	onDiscoveryStarted(String serviceType)
    {
        mIsDiscovering = true;
    }

    @Override
    public void	onDiscoveryStopped(String serviceType)
    {
        mIsDiscovering = false;
    }

    @Override
    public void	onServiceFound(NsdServiceInfo serviceInfo)
    {
        // A found service has no host or port yet; each is resolved by its own listener, which
        // adds the camera row.
        mNsdManager.resolveService(serviceInfo, new CameraConnectActivity.ResolveListener());
    }

    @Override
    public void	onServiceLost(NsdServiceInfo serviceInfo)
    {
        // Runs on the discovery thread. A stored entry matches on equal name and on a type equal
        // once all dots are removed, so types differing only in dots still match.
        final ArrayList<View> camerasLost = new ArrayList<>();
        for(Iterator<NsdServiceInfo> it = mFoundCameras.keySet().iterator(); it.hasNext(); )
        {
            NsdServiceInfo foundService = it.next();
            if (foundService.getServiceName().equals(serviceInfo.getServiceName()) &&
                    (foundService.getServiceType().replace(".", "")).equals(serviceInfo.getServiceType().replace(".", "")))
            {
                camerasLost.add(mFoundCameras.get(foundService));
                // Removing through the key set iterator also drops the mapping from the map.
                it.remove();
            }
        }
        // Views may only be removed on the UI thread, so the collected rows are removed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (View camera : camerasLost)
                    ((LinearLayout) findViewById(R.id.cameraconnect_linearlayout_box)).removeView(camera);
            }
        });
    }

    /**
     * Stop DNS-SD service discovery and remove all found service entries from list view
     */
    private void stopDiscovery()
    {
        LinearLayout box = findViewById(R.id.cameraconnect_linearlayout_box);
        // Rows are removed from the layout before the map that tracks them is cleared.
        for (View cameraView : mFoundCameras.values())
            box.removeView(cameraView);

        mFoundCameras.clear();

        // Stops only discovery that has actually started, as reported by onDiscoveryStarted.
        if (mIsDiscovering)
            mNsdManager.stopServiceDiscovery(this);

        mCameraScanner.setVisibility(View.GONE);
    }

    /**
     * Builds a 16 entry GUID: eight zeros, two 0xff, then the six MAC bytes. For host MAC
     * 00:11:22:33:44:55 entries 10 to 15 are 0x00 to 0x55, the range onConnectionResult copies
     * back out when saving the pairing.
     */
    private short[] createGuid(PtpIpConnector.MacAddress mac)
    {
        short[] hostMac = mac.toShort();
        return new short[] {0,   0,   0,   0,    0,   0,   0,   0,
                0xff, 0xff, hostMac[0], hostMac[1], hostMac[2], hostMac[3], hostMac[4], hostMac[5]};
    }

    private void onConnectClicked(NsdServiceInfo camera)
    {
        // Discovery is stopped first, which clears the list, so no other camera can be picked
        // while connecting.
        stopDiscovery();

        ((TextView)mCameraConnecting.findViewById(R.id.listitem_camera_found_text)).setText(
                camera.getServiceName() + " - connecting...");

        mCameraConnecting.setVisibility(View.VISIBLE);

        // analytics
        Bundle bundle = new Bundle();
        bundle.putString("camera", camera.getServiceName());
        mFirebaseAnalytics.logEvent("cameraConnect_connect", bundle);

        // The first attempt uses a GUID from a fixed MAC, before any host MAC has been looked up.
        PtpIpConnector.MacAddress mac = new PtpIpConnector.MacAddress(new short[] {0, 0, 0, 0, 0, 0, 0, 0});
        PtpIpConnector.Params params = new PtpIpConnector.Params(null, camera.getHost(),
                camera.getPort(), createGuid(mac));

        // Each attempt gets a new connector stored in the retained fragment, replacing any earlier
        // one.
        mData.mConnector = new PtpIpConnector();
        mData.mConnector.registerListener(this);
        mData.mConnector.execute(params);
    }

    /**
     * Gets the camera MAC from its IP address; when that fails, up to four listening-mode attempts
     * run in the background before the stored host MAC is looked up.
     */
    private void retrieveHostMac(final PtpIpConnector.Params connectionParams)
    {
        // retrieve host MAC address from listening mode or verify connected host address
        connectionParams.mCameraMac = new PtpIpConnector.MacAddress(connectionParams.mCameraIp);
        if (connectionParams.mCameraMac.isValid())
        {
            retrieveStoredHostMac(connectionParams);    // IP address is an EUI-48 MAC -> verify it and skip listening mode
            return;
        }
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... nothing)
            {
                // The loop ends early as soon as a valid MAC is obtained, after at most four
                // tries.
                for (int i = 0; i < 4 && !connectionParams.mCameraMac.isValid(); ++i)
                    connectionParams.mCameraMac = new PtpIpConnector.MacAddress(connectionParams.mCameraIp, true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                // Runs on the UI thread, where the preferences lookup and dialog in
                // retrieveStoredHostMac must run; a screen destroyed meanwhile (rotated) drops it.
                if (isDestroyed())
                    return;
                retrieveStoredHostMac(connectionParams);
            }
        }.execute();
    }

    /**
     * Saved pairings map the camera MAC string to the host MAC string in this activity's
     * preferences; a valid stored value starts a new attempt with its GUID, anything else leads to
     * the MAC dialog.
     */
    private void retrieveStoredHostMac(PtpIpConnector.Params connectionParams)
    {
        // retrieve host MAC address from local storage if already paired successfully
        PtpIpConnector.MacAddress hostMac = new PtpIpConnector.MacAddress((short[])null);
        if (connectionParams.mCameraMac.isValid())
        {
            String storedMac = getPreferences(Context.MODE_PRIVATE).getString(connectionParams.mCameraMac.toString(), null);
            hostMac = new PtpIpConnector.MacAddress(storedMac);
            if (hostMac.isValid())
            {
                connectionParams.mGuid = createGuid(hostMac);
                mData.mConnector = new PtpIpConnector();
                mData.mConnector.registerListener(this);
                mData.mConnector.execute(connectionParams);
                return;
            }
        }
        else
        {
            // Without a camera MAC there is no key for a saved pairing, so the user is told before
            // the dialog opens.
            Toast.makeText(this, R.string.error_no_camera_mac, Toast.LENGTH_LONG).show();
        }

        // retrieving host MAC failed -> ask user for it
        askUserForMac(connectionParams);
    }

    /**
     * Shows a retained dialog asking for the host MAC; the connection parameters ride along as
     * dialog data and come back in onOk.
     */
    private void askUserForMac(final PtpIpConnector.Params connectionParams)
    {
        // inflate content view
        View content = View.inflate(this, R.layout.cameraconnect_dialog_credentials, null);
        final EditText macInput = content.findViewById(R.id.edittext_mac_address);

        // create dialog
        final RetainedDialog.ViewDialog viewDialog = RetainedDialog.ViewDialog.newInstance(R.string.title_connection_refused,
                R.string.button_pairing, R.string.button_cancel);
        viewDialog.registerListener(this);
        viewDialog.setView(content);
        // Stored on the dialog, so onOk gets the parameters even after the activity is recreated.
        viewDialog.setData(connectionParams);
        viewDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                macInput.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        Button pairingButton = ((AlertDialog)viewDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
                        pairingButton.setEnabled(new PtpIpConnector.MacAddress(s.toString()).isValid());
                    }
                });
            }
        });
        viewDialog.show(getFragmentManager(), TAG_DIALOG);
    }

    @Override
    public void onConnectionResult(PtpIpConnector.ConnectionResult result)
    {
        // analytics
        Bundle bundle = new Bundle();
        bundle.putString("result", result.mStatus.name());
        mFirebaseAnalytics.logEvent("cameraConnect_connectResult", bundle);

        // Every result is logged to analytics before this dispatch.
        switch (result.mStatus)
        {
            case SUCCESS:
                ((PtpBackend)Backend.getInstance(Backend.Type.PTP)).addSession(result.mSession);

                // Only a known camera MAC can key the pairing; the host MAC is read back from GUID
                // entries 10 to 15, where createGuid put it.
                if (result.mConnectParams.mCameraMac != null)
                {
                    PtpIpConnector.MacAddress mac = new PtpIpConnector.MacAddress(
                            Arrays.copyOfRange(result.mConnectParams.mGuid, 10, 16));
                    getPreferences(Context.MODE_PRIVATE).edit()
                                .putString(result.mConnectParams.mCameraMac.toString(), mac.toString())
                                .apply();
                }

                setResult(RESULT_OK);
                finish();

                break;

            case REFUSED:
                // A null camera MAC means no lookup has been tried yet; once it has, a further
                // refusal opens the MAC dialog again.
                if (result.mConnectParams.mCameraMac == null) // host MAC address is unknown -> retrieve it
                {
                    retrieveHostMac(result.mConnectParams);
                    break;
                }

                askUserForMac(result.mConnectParams);

                break;

            case ERROR:
                // The error dialog uses the same tag and listener, so cancelling it runs
                // onCancelClose.
                RetainedDialog.TextDialog errorDialog = RetainedDialog.TextDialog.newInstance(R.string.title_connection_error,
                        getString(R.string.text_connection_error) + "(" + result.mException.getMessage() + ")", R.string.button_cancel);
                errorDialog.registerListener(this);
                errorDialog.show(getFragmentManager(), TAG_DIALOG);

                break;
        }
    }

    @Override
    public void onOk(View v, Object data)
    {
        EditText macInput = v.findViewById(R.id.edittext_mac_address);
        // Invalid text returns without connecting and leaves the parameters unused.
        PtpIpConnector.MacAddress hostMac = new PtpIpConnector.MacAddress(macInput.getText().toString());
        if (!hostMac.isValid())
            return;

        // The parameters are those stored with setData in askUserForMac.
        PtpIpConnector.Params connectionParams = (PtpIpConnector.Params)data;
        connectionParams.mGuid = createGuid(hostMac);
        mData.mConnector = new PtpIpConnector();
        mData.mConnector.registerListener(this);
        mData.mConnector.execute(connectionParams);
    }

    @Override
    public void onCancelClose(View v, Object data)
    {
        // Hides the connecting row when a dialog is cancelled or closed.
        mCameraConnecting.setVisibility(View.GONE);
        // Restarts Wi-Fi checking and discovery from the disconnected state to go back to the
        // camera list, as onStart does; its receiver is still registered.
        onConnectionChange(false);
        mConnectionChangeReceiver.onReceive(null, null);
    }

    /**
     * Resolves one discovered service and adds its row with a connect button.
     */
    private class ResolveListener implements NsdManager.ResolveListener
    {
        @Override
        public void	onResolveFailed(NsdServiceInfo serviceInfo, int errorCode)
        {}

        @Override
        public void onServiceResolved(final NsdServiceInfo service)
        {
            // Resolve callbacks are not on the UI thread, so the row is built and added there.
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    View cameraView = View.inflate(CameraConnectActivity.this, R.layout.cameraconnect_listitem_camera, null);

                    TextView tv = cameraView.findViewById(R.id.listitem_camera_found_text);
                    tv.setText(service.getServiceName());

                    Button btn = cameraView.findViewById(R.id.listitem_camera_found_button);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onConnectClicked(service);
                        }
                    });

                    LinearLayout box = findViewById(R.id.cameraconnect_linearlayout_box);
                    // Index 0 puts the newest camera at the top of the list.
                    box.addView(cameraView, 0);

                    // The entry is added only once its row is in the layout, so stopDiscovery and
                    // onServiceLost can remove both.
                    mFoundCameras.put(service, cameraView);
                }
            });
        }
    }

    /**
     * Fragment without UI kept by setRetainInstance, holding the connector across activity
     * recreation.
     */
    public static class DataFragment extends Fragment
    {
        private PtpIpConnector mConnector;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
