/*
 * Covers connecting to a camera, browsing and importing from it, and closing it. Each test uses
 * PtpIpCamera serving a temp card on a loopback port, with MainActivity already started. Helpers
 * move a test through the connect screen: open it from the menu, bring up Wi-Fi so discovery
 * starts, report found and resolved services, and tap Connect on the first row. The PTP backend is
 * static, so tearDown clears its sessions and discovered devices, then destroys the activity and
 * closes the camera. Robolectric's looper, AsyncTask executor and shadows stand in for the system,
 * and idleUntil waits for work done off the main thread.
 */
package com.belmedex.raw2dng;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.FilePickerFragment;
import com.belmedex.libfilepicker.Screens;
import com.belmedex.libfilepicker.backend.PtpBackend;
import com.belmedex.libptp.PtpConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.camera.PtpIpCamera;

/**
 * Camera connect (J10), browse and import (J11) and close (J12) against the stand-in camera on a
 * loopback port. Robolectric does the host's part: Wi-Fi state and the connectivity broadcast, the
 * NSD found/resolved callbacks (127.0.0.1 and the stand-in's port), taps and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Preferences, permissions, broadcasts and started services all go through this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private File card;
    /**
     * 70000 bytes, written to two raw files and checked in the row's size text and in the imported
     * copy.
     */
    private byte[] raw = new byte[70000];
    private PtpIpCamera camera;
    private ActivityController<MainActivity> mainCtl;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        new File(card, "DCIM").mkdir();
        new Random(1).nextBytes(raw);
        Files.write(new File(card, "IMG_1.CR2").toPath(), raw);
        Files.write(new File(card, "DCIM/IMG_3.NEF").toPath(), raw);
        // A small JPEG, the file expected to show a 200-wide thumbnail in the list.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(card, "IMG_2.JPG"));
        // A consent choice with its timestamp is saved before MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("data_sharing_consent", false)
                .putLong("data_sharing_consent_timestamp", System.currentTimeMillis()).commit();
        // Storage permissions are granted up front, so MainActivity does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainCtl.get();
        camera = new PtpIpCamera(card, 0, null).start();
    }

    @After
    public void tearDown() throws Exception {
        // the backends are static: drop this test's camera sessions and devices
        Backend ptp = Backend.getInstance(Backend.Type.PTP);
        // mSessions is private, so it is cleared through reflection.
        Field sessions = PtpBackend.class.getDeclaredField("mSessions");
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(ptp)).clear();
        ptp.getDiscoveredDevices().clear();
        mainCtl.destroy();
        camera.close();
    }

    @Test
    public void j10ConnectShowsCameraStorage() throws Exception {
        CameraConnectActivity act = openConnect();
        // While Wi-Fi is off, only the Wi-Fi scanner shows. Once Wi-Fi is on, the camera scanner
        // takes its place.
        assertEquals(View.VISIBLE, act.mWifiScanner.getVisibility());
        assertEquals(View.GONE, act.mCameraScanner.getVisibility());
        NsdManager.DiscoveryListener dl = wifiOn(act);
        assertEquals(View.GONE, act.mWifiScanner.getVisibility());
        assertEquals(View.VISIBLE, act.mCameraScanner.getVisibility());

        // Other resolves to port 1, and Cam to the camera's real port.
        found(act, dl, "Other", 1);
        found(act, dl, "Cam", camera.getPort());
        ViewGroup box = act.findViewById(R.id.cameraconnect_linearlayout_box);
        // Two found cameras give five children. Losing Other leaves four, with Cam first.
        assertEquals(5, box.getChildCount());
        NsdServiceInfo lost = new NsdServiceInfo();
        lost.setServiceName("Other");
        lost.setServiceType("_ptp._tcp.");
        // The lost service's type ends in a dot, yet it still removes Other.
        dl.onServiceLost(lost);
        idle();
        assertEquals(4, box.getChildCount());
        assertEquals("Cam", ((TextView) box.getChildAt(0).findViewById(R.id.listitem_camera_found_text)).getText().toString());

        connectFirst(act);
        // The device name is the camera model, a colon, and the card label.
        assertEquals("Stand-in Camera:card", main.mMultiDeviceFragment.getActiveDevice().getName());
    }

    @Test
    public void refusedConnectionAsksHostMacAndPairs() throws Exception {
        camera.close();
        // The camera restarts with a MAC argument, so the first connection is refused.
        camera = new PtpIpCamera(card, 0, "02:00:00:aa:bb:cc").start();
        CameraConnectActivity act = openConnect();
        found(act, wifiOn(act), "Cam", camera.getPort());
        tapConnect(act);
        // refused; the camera MAC is read from /proc/net/arp, which has no entry for loopback
        Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(act.getString(R.string.error_no_camera_mac), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button pair = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        EditText mac = dialog.findViewById(R.id.edittext_mac_address);
        // Pair stays disabled for five groups and for a non-hex digit. It becomes enabled for six
        // valid groups in mixed case.
        assertFalse(pair.isEnabled());
        mac.setText("02:00:00:aa:bb");
        assertFalse(pair.isEnabled());
        mac.setText("02:00:00:aa:bb:cx");
        assertFalse(pair.isEnabled());
        mac.setText("02:00:00:AA:bb:cc");
        assertTrue(pair.isEnabled());
        pair.performClick();
        // Pairing finishes the connect screen with RESULT_OK.
        Screens.idleUntil(act::isFinishing);
        assertEquals(CameraConnectActivity.RESULT_OK, shadowOf(act).getResultCode());
    }

    /** A camera MAC lookup that ends after the screen was rotated does not reach the old screen. */
    @Test
    public void macLookupEndingAfterRotationIsDropped() throws Exception {
        camera.close();
        camera = new PtpIpCamera(card, 0, "02:00:00:aa:bb:cc").start();
        ActivityController<CameraConnectActivity> ctl = Robolectric.buildActivity(CameraConnectActivity.class).setup();
        found(ctl.get(), wifiOn(ctl.get()), "Cam", camera.getPort());
        java.util.List<Runnable> tasks = new java.util.ArrayList<>();
        // AsyncTask work is collected instead of run, so each task can be run at a chosen moment.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        tapConnect(ctl.get());
        tasks.get(tasks.size() - 1).run(); // the connection, refused
        idle(); // the camera MAC lookup starts
        // The screen is recreated before the MAC lookup task runs, so the lookup's result arrives
        // after the old screen is gone.
        ctl.recreate();
        tasks.get(tasks.size() - 1).run();
        idle();
        // No dialog appears, so the old screen got nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void connectionErrorShowsDialogAndCancelScansAgain() throws Exception {
        // With the camera closed, connecting fails with a connection error.
        camera.close();
        CameraConnectActivity act = openConnect();
        found(act, wifiOn(act), "Cam", camera.getPort());
        tapConnect(act);
        Screens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.textdialog_text)).getText().toString()
                .startsWith(act.getString(R.string.text_connection_error)));
        // Cancel goes back to scanning: the connecting view hides, the scanner shows, and one
        // discovery listener is registered again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(act.isFinishing());
        assertEquals(View.GONE, act.mCameraConnecting.getVisibility());
        assertEquals(View.VISIBLE, act.mCameraScanner.getVisibility());
        assertEquals(1, nsd(act).getDiscoveryListeners("_ptp._tcp").size());
    }

    @Test
    public void j11BrowseAndImport() throws Exception {
        connect();
        FilePickerFragment f = main.mMultiDeviceFragment.getActiveFragment();
        RecyclerView rv = f.getView().findViewById(R.id.listview_filepicker_fragment);
        // Waits for four rows and for the JPG's thumbnail to load at width 200.
        Screens.idleUntil(() -> rv.getChildCount() == 4 && icon(rv, 3).getIntrinsicWidth() == 200);
        assertEquals("All files", text(rv, 0));
        assertEquals("DCIM", text(rv, 1));
        File cr2 = new File(card, "IMG_1.CR2");
        // The row text is the name, a line break, the date in short form and the time in medium
        // form, then the short size of 70000 bytes.
        assertEquals("IMG_1.CR2\n" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                .format(new Date(cr2.lastModified())) + ", " + Formatter.formatShortFileSize(main, 70000), text(rv, 2));
        assertTrue(text(rv, 3).startsWith("IMG_2.JPG\n"));
        assertNotEquals(200, icon(rv, 2).getIntrinsicWidth()); // the raw has no thumbnail to give

        // Select all checks only the raw file. The All files row, the folder and the JPG are left
        // out.
        toolbar(f).getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(1, f.getCheckedFiles().size());
        assertEquals("IMG_1.CR2", f.getCheckedFiles().get(0).getName());

        ConverterService.Parameters params = ((SettingsDrawerFragment) main.getFragmentManager()
                .findFragmentById(R.id.settings_drawer)).getConverterParams();
        params.mOutLocation = main.mMultiDeviceFragment.getStorageDevices().get(0).getDefaultLocation();
        // The output goes to the first storage device's default location, and deleting the raw is
        // turned on.
        params.mDeleteRaw = true;
        shadowOf(main).clickMenuItem(R.id.action_copy);
        Screens.idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        // The camera cannot be written, so a toast naming the device reports that its raw cannot
        // be deleted. The copy still goes ahead, and the raw stays on the card.
        assertEquals(main.getString(R.string.source_device_not_writable) + " (Stand-in Camera:card)", ShadowToast.getTextOfLatestToast());
        Intent service = shadowOf(app).getNextStartedService();
        // Robolectric only records the started service, so the test runs it from that intent.
        Robolectric.buildService(ConverterService.class, service).create().startCommand(0, 1);
        File copy = new File(Environment.getExternalStorageDirectory(), "IMG_1.CR2");
        // Waits until the copy has all its bytes and the service has stopped.
        Screens.idleUntil(() -> copy.length() == raw.length && !ConverterService.isRunning());
        assertArrayEquals(raw, Files.readAllBytes(copy.toPath()));
        assertTrue(cr2.exists());

        // open DCIM: its objects, and no "All files" below the root
        rv.getChildAt(1).findViewById(R.id.fileobject_textinfo).performClick();
        // Two rows: the entry for the parent folder and DCIM's one file.
        Screens.idleUntil(() -> rv.getChildCount() == 2 && text(rv, 1).startsWith("IMG_3.NEF\n"));
        assertEquals("..", text(rv, 0));
    }

    @Test
    public void j11AllFilesRowsGetTheirNamesAndThumbnailState() throws Exception {
        // 100STAND gets a higher handle than the root's files: it moves in the sort once it is known to be a folder
        new File(card, "DCIM/100STAND").mkdir();
        connect();
        RecyclerView rv = main.mMultiDeviceFragment.getActiveFragment().getView().findViewById(R.id.listview_filepicker_fragment);
        // At the root, row 0 is All files.
        Screens.idleUntil(() -> rv.getChildCount() == 4 && text(rv, 0).equals("All files"));
        rv.getChildAt(0).findViewById(R.id.fileobject_textinfo).performClick();
        // Six rows with no progress wheel showing means each row has finished loading.
        Screens.idleUntil(() -> {
            if (rv.getChildCount() != 6) return false;
            for (int row = 0; row < 6; row++)
                if (rv.getChildAt(row).findViewById(R.id.fileobject_progress_wheel).getVisibility() == View.VISIBLE) return false;
            return true;
        });
        Set<String> names = new HashSet<>();
        // Compared as a set of names, since the order changes as folder state becomes known.
        for (int row = 0; row < 6; row++) names.add(text(rv, row).split("\n")[0]);
        assertEquals(new HashSet<>(Arrays.asList("..", "DCIM", "100STAND", "IMG_1.CR2", "IMG_2.JPG", "IMG_3.NEF")), names);
    }

    @Test
    public void j12CloseConnectionRemovesCamera() throws Exception {
        connect();
        PtpBackend.CameraStorageDevice cam = (PtpBackend.CameraStorageDevice) main.mMultiDeviceFragment.getActiveDevice();
        PtpConnection pc = ((PtpBackend) Backend.getInstance(Backend.Type.PTP)).getSession(cam).getConnection();
        // Collects uncaught exceptions from any thread. None may come from closing the connection
        // twice.
        Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        android.view.Menu menu = toolbar(main.mMultiDeviceFragment.getActiveFragment()).getMenu();
        menu.performIdentifierAction(R.id.action_close_connection, 0);
        menu.performIdentifierAction(R.id.action_close_connection, 0); // a double tap
        assertEquals(main.getString(R.string.info_connection_closed), ShadowToast.getTextOfLatestToast());
        // The camera device is removed, and the primary file device becomes active.
        Screens.idleUntil(() -> !main.mMultiDeviceFragment.getStorageDevices().contains(cam));
        assertNull(crash[0]);
        assertEquals(Backend.Type.FILE_PRIMARY, main.mMultiDeviceFragment.getActiveDevice().getBackendType());
        assertTrue(pc.getSessions().isEmpty());
        assertFalse(pc.isConnected());
    }

    @Test
    public void droppedConnectionReachesDeviceErrorView() throws Exception {
        connect();
        View v = main.mMultiDeviceFragment.getActiveFragment().getView();
        RecyclerView rv = v.findViewById(R.id.listview_filepicker_fragment);
        Screens.idleUntil(() -> rv.getChildCount() == 4 && icon(rv, 3).getIntrinsicWidth() == 200);
        // The camera closes while the session is open. The error view then shows a message
        // containing EOF.
        camera.close();
        Screens.idleUntil(() -> v.findViewById(R.id.layout_backend_error).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) v.findViewById(R.id.textview_backend_error_message)).getText().toString().contains("EOF"));
    }

    private void connect() throws Exception {
        CameraConnectActivity act = openConnect();
        found(act, wifiOn(act), "Cam", camera.getPort());
        connectFirst(act);
    }

    /**
     * Robolectric does not launch the intent that MainActivity started for a result, so the
     * connect screen is built from that intent.
     */
    private CameraConnectActivity openConnect() {
        shadowOf(main).clickMenuItem(R.id.action_connect_camera);
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(CameraConnectActivity.class, i).setup().get();
    }

    /** Wi-Fi comes up; returns the discovery listener the screen registered, started. */
    private NsdManager.DiscoveryListener wifiOn(Context act) {
        ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected, then sends the connectivity broadcast so the screen reacts and
        // starts discovery.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        NsdManager.DiscoveryListener dl = nsd(act).getDiscoveryListeners("_ptp._tcp").get(0);
        // The shadow does not report that discovery started, so the test calls it directly.
        dl.onDiscoveryStarted("_ptp._tcp");
        return dl;
    }

    private ShadowNsdManager nsd(Context act) {
        return Shadow.extract(act.getSystemService(Context.NSD_SERVICE));
    }

    private void found(Context act, NsdManager.DiscoveryListener dl, String name, int port) throws Exception {
        NsdServiceInfo s = new NsdServiceInfo();
        s.setServiceName(name);
        s.setServiceType("_ptp._tcp");
        dl.onServiceFound(s);
        NsdServiceInfo r = new NsdServiceInfo();
        r.setServiceName(name);
        r.setServiceType("_ptp._tcp");
        r.setHost(InetAddress.getByName("127.0.0.1"));
        r.setPort(port);
        nsd(act).getResolveListeners(s).get(0).onServiceResolved(r);
        idle();
    }

    /** Taps Connect on the newest camera, hands the result to the main screen and waits for its storage. */
    private void connectFirst(CameraConnectActivity act) throws Exception {
        tapConnect(act);
        Screens.idleUntil(act::isFinishing);
        // Hands the connect screen's result code to MainActivity with no data Intent.
        shadowOf(main).receiveResult(act.getIntent(), shadowOf(act).getResultCode(), null);
        Screens.idleUntil(() -> main.mMultiDeviceFragment.getActiveDevice().getBackendType() == Backend.Type.PTP);
    }

    private static void tapConnect(CameraConnectActivity act) {
        ((ViewGroup) act.findViewById(R.id.cameraconnect_linearlayout_box)).getChildAt(0)
                .findViewById(R.id.listitem_camera_found_button).performClick();
    }

    private static String text(RecyclerView rv, int row) {
        return ((TextView) rv.getChildAt(row).findViewById(R.id.fileobject_textinfo)).getText().toString();
    }

    private static Drawable icon(RecyclerView rv, int row) {
        Drawable d = ((ImageView) rv.getChildAt(row).findViewById(R.id.fileobject_thumb)).getDrawable();
        // A missing drawable becomes an empty ColorDrawable, whose intrinsic width is -1, so width
        // checks never meet null.
        return d != null ? d : new ColorDrawable();
    }

    private static Toolbar toolbar(FilePickerFragment f) {
        return f.getView().findViewById(R.id.filepicker_fragment_toolbar);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
