/*
 * Drives the conversion jobs end to end on Robolectric. Files are written under the emulated
 * external storage, and a MainActivity lists them. The helpers check() and tap() pick items and
 * menu actions, and the intent that ConversionPreparer asks the host to start is fed to a
 * ConverterService built by startService(). finish() waits for the service to stop itself and
 * returns notification 16020148, whose title and text the tests compare through text(). The field
 * a holds the activity from the latest start(), and the helpers that read the picker, drawer or
 * menu go through it, so start() must run first.
 */
package com.belmedex.raw2dng;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.FilePickerFragment;
import com.belmedex.libfilepicker.backend.DummyBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Jobs J5 (convert/copy), J6 (abort) and J7 (error list), and the rules they rest on. Robolectric
 * is the host: it grants permissions, runs the started service and delivers broadcasts and
 * notification actions.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversionJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * Root that file(), exists() and read() resolve their relative paths against; it is also the
     * folder the internal device lists.
     */
    private final File root = Environment.getExternalStorageDirectory();
    /**
     * Activity from the latest start(); each call replaces it, so later helpers act on the newest
     * screen.
     */
    private MainActivity a;

    /**
     * A check that may throw, so conditions inside await() can read files or notifications
     * directly.
     */
    private interface Condition { boolean holds() throws Exception; }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    private void await(Condition condition) throws Exception {
        // 400 rounds of 25 ms give the 10 s bound. The looper is idled each round so that results
        // posted by background threads get delivered.
        for (int i = 0; i < 400 && !condition.holds(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The condition is evaluated once more so that a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.holds());
    }

    /**
     * Writes a file whose content is its own relative path, so reading a result shows which source
     * produced it; missing parent folders are created.
     */
    private void file(String path) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), path.getBytes());
    }

    private boolean exists(String path) { return new File(root, path).exists(); }

    /**
     * Decodes with the platform default charset, which covers the ASCII paths that file() writes.
     */
    private String read(String path) throws Exception { return new String(Files.readAllBytes(new File(root, path).toPath())); }

    /** Opens the main screen on the internal storage, consent asked just now. */
    private void start(boolean writePermission) throws Exception {
        // Read access is always granted, but write access only on request, so a test can reach the
        // permission prompts that answer() handles.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        if (writePermission) shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A consent time of just now keeps the consent dialog from appearing over the screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("data_sharing_consent_timestamp", System.currentTimeMillis()).commit();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list has rows only once the storage has been read, so this wait marks the screen as
        // ready.
        await(() -> list().getChildCount() > 0);
    }

    /**
     * Picker fragment of the device currently shown by the multi-device fragment.
     */
    private FilePickerFragment picker() { return a.mMultiDeviceFragment.getActiveFragment(); }

    private RecyclerView list() { return picker().getView().findViewById(R.id.listview_filepicker_fragment); }

    private ConverterService.Parameters params() {
        // Tests set fields on the object returned here and expect later prepare() calls and menu
        // taps to use them.
        return ((SettingsDrawerFragment) a.getFragmentManager().findFragmentById(R.id.settings_drawer)).getConverterParams();
    }

    private Backend.StorageLocation folder(String name) throws Exception {
        // Looks up the named entry of the current folder, blocking until the lookup ends, and
        // turns it into a location that can serve as the output folder.
        return picker().getCurrentLocation().findItemBlocking(name).toStorageLocation();
    }

    /** Taps the check boxes of the listed items with these names. */
    private void check(String... names) {
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            // The first line of the row text is the item name; for files, further lines follow
            // after a newline.
            String name = ((TextView) row.findViewById(R.id.fileobject_textinfo)).getText().toString().split("\n")[0];
            // Only rows attached to the list are visited, so the named items must be on screen.
            // Each click toggles a box, so a box that is already checked would become unchecked.
            if (Arrays.asList(names).contains(name)) row.findViewById(R.id.fileobject_checkbox).performClick();
        }
        // Fails if a name matched no row or if the picker counts a different number of checked
        // files.
        assertEquals(names.length, picker().getCheckedFiles().size());
    }

    /** Taps a menu action and returns the service start its preparer asks for. */
    private Intent tap(int action) throws Exception {
        // performIdentifierAction returns false when the menu holds no such action, and that fails
        // the test here.
        assertTrue(shadowOf(a).getOptionsMenu().performIdentifierAction(action, 0));
        // The preparer works in the background, so the start request appears later. Peeking leaves
        // it queued, and getNextStartedService then removes it so that later waits see only newer
        // starts.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        return shadowOf(app).getNextStartedService();
    }

    /** Prepares a run of the named items of the current folder with the drawer's parameters. */
    private ConversionPreparer prepare(ConverterService.Action action, String... names) throws Exception {
        List<Backend.StorageItem> items = new ArrayList<>();
        for (String name : names) items.add(picker().getCurrentLocation().findItemBlocking(name));
        // The current folder is passed as the source base. The preparer runs asynchronously, so
        // callers wait for its service start or its status.
        return (ConversionPreparer) new ConversionPreparer(a, action, params(), items, picker().getCurrentLocation()).execute();
    }

    /**
     * Prepares the run, waits for the start request it produces, runs that intent through a new
     * service, and returns the result notification.
     */
    private Notification run(ConverterService.Action action, String... names) throws Exception {
        prepare(action, names);
        await(() -> shadowOf(app).peekNextStartedService() != null);
        return finish(startService(shadowOf(app).getNextStartedService()));
    }

    /** The host runs the started service's intent on the service's worker thread. */
    private ServiceController<ConverterService> startService(Intent intent) {
        // Starts with flags 0 and start id 1; a later intent can reach the same running service
        // under another id, as the queued-run test does with id 2.
        return Robolectric.buildService(ConverterService.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the service stops itself, destroys it and returns the result notification. */
    private Notification finish(ServiceController<ConverterService> service) throws Exception {
        // Destroying the service and then idling the looper lets the work it posts on shutdown run
        // before the notification is read.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(16020148);
    }

    /** The user answers the next permission request, delivered as the host delivers it. */
    private void answer(boolean grant) throws Exception {
        // The permission request arrives as an activity started for a result, and its intent
        // carries the requested permission names.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Grants at the host before delivering the result, so the permission state the app can
        // query matches the answer it receives.
        if (grant) shadowOf(app).grantPermissions(names);
        // Only one result code is sent, which matches requests that name a single permission.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    private TextView status() {
        // Text view inside the action bar's progress item, where the activity shows the state of
        // the run.
        return shadowOf(a).getOptionsMenu().findItem(R.id.action_progress).getActionView().findViewById(R.id.actionbar_conversion_text);
    }

    private static String text(Notification n) {
        // Joins title and text with " / " to give the form the expected strings below use; a
        // missing extra shows as "null".
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void convertsCheckedFilesAndFoldersIntoTheOutputFolder() throws Exception {
        file("a.cr2");
        file("b.nef");
        file("trip/c.cr2");
        new File(root, "out").mkdir();
        start(true);
        // Results go to out and keep the folder structure below the checked folder trip, so c.cr2
        // ends up in out/trip.
        params().mOutLocation = folder("out");
        check("a.cr2", "b.nef", "trip");

        Intent service = tap(R.id.action_convert_dng);
        // This text is already shown once the tap is handled, before the service runs.
        assertEquals("Preparing...", status().getText().toString());
        Notification result = finish(startService(service));

        assertEquals("a.cr2", read("out/a.dng"));
        assertEquals("b.nef", read("out/b.dng"));
        assertEquals("trip/c.cr2", read("out/trip/c.dng"));
        // The status keeps its last progress text after the run, while the progress item itself is
        // hidden.
        assertEquals("Converting...\n(3/3)", status().getText().toString());
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.action_progress).isVisible());
        assertEquals("DNG conversion: 3 files converted / Finished", text(result));
        // Gathers the paths of all media-scanner broadcasts, which must equal exactly the three
        // written results.
        HashSet<String> scanned = new HashSet<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (i.getAction().equals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)) scanned.add(i.getData().getPath());
        assertEquals(new HashSet<>(Arrays.asList(root + "/out/a.dng", root + "/out/b.dng", root + "/out/trip/c.dng")), scanned);
    }

    /** A pipe as a raw file: its conversion lasts until the test writes to it. */
    private final File pipe = new File(root, "shots/a.cr2");

    /** Starts a DNG run of the folder shots, a.cr2 (the pipe) and b.cr2, and taps Abort while a.cr2 converts. */
    private ServiceController<ConverterService> abortARunOfTwo() throws Exception {
        // A named pipe makes the reader block until data arrives, which holds the service on a.cr2
        // long enough to abort. The mkfifo command must succeed on the machine running the test.
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        file("shots/b.cr2");
        start(true);
        // Checking the folder makes the run cover both files in it; the test expects a.cr2 to be
        // the first of the two.
        check("shots");

        ServiceController<ConverterService> service = startService(tap(R.id.action_convert_dng));
        Notification[] shown = new Notification[1];
        // Polls notification 16020147 until it reports the first of two files. The one-element
        // array lets the lambda hand that notification out.
        await(() -> (shown[0] = shadowOf(nm).getNotification(16020147)) != null && text(shown[0]).startsWith("DNG conversion (1/2)"));
        assertEquals("Abort", shown[0].actions[0].title);
        // Sends the saved intent of the Abort action as a broadcast, which is what tapping the
        // action would do.
        app.sendBroadcast(shadowOf(shown[0].actions[0].actionIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Lets the pipe's conversion end. */
    private void release() {
        // Opening a pipe for writing blocks until a reader has it open, so the write runs on its
        // own thread. The thread is a daemon so that it cannot keep the JVM alive, and its errors
        // are ignored because the outcome is checked through the result notification.
        Thread writer = new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(pipe)) { out.write('A'); } catch (Exception e) { }
        });
        writer.setDaemon(true);
        writer.start();
    }

    @Test
    public void abortStopsAfterTheCurrentFile() throws Exception {
        ServiceController<ConverterService> service = abortARunOfTwo();
        // The abort takes effect only between files: a.cr2 finishes with the single byte written
        // to the pipe, and b.cr2 is skipped.
        release();
        assertEquals("DNG conversion: 1 of 2 converted / Aborted", text(finish(service)));
        assertEquals("A", read("shots/a.dng"));
        assertFalse(exists("shots/b.dng"));
    }

    @Test
    public void aRunQueuedBehindAnAbortedRunIsNotAborted() throws Exception {
        file("c.cr2");
        ServiceController<ConverterService> service = abortARunOfTwo();
        prepare(ConverterService.Action.ACTION_CONVERT_DNG, "c.cr2");
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // The second start reaches the service while it is still blocked on the pipe, and this
        // queued run must not inherit the earlier abort.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2); // the host hands it to the running service
        release();
        // The result notification id is shared between runs, so the wait also matches the text of
        // the queued run's own result.
        await(() -> shadowOf(nm).getNotification(16020148) != null && text(shadowOf(nm).getNotification(16020148)).equals("DNG conversion: 1 file converted / Finished"));
        assertEquals("c.cr2", read("c.dng"));
        assertFalse(exists("shots/b.dng"));
        service.destroy();
    }

    @Test
    public void errorsAreListedOnTheErrorScreen() throws Exception {
        file("trip/c.cr2");
        // An empty subfolder inside trip is not entered; it appears only as an ignored-subfolder
        // message.
        new File(root, "trip/inner").mkdir();
        // A link to a file that does not exist, so reading it fails.
        Files.createSymbolicLink(new File(root, "bad.cr2").toPath(), new File(root, "gone.cr2").toPath());
        start(true);
        check("bad.cr2", "trip");

        Notification result = finish(startService(tap(R.id.action_convert_dng)));
        // The two counted inputs are bad.cr2 and trip/c.cr2; the ignored subfolder adds a message
        // but is not a counted file.
        assertEquals("DNG conversion: 1 of 2 converted / Finished with errors", text(result));
        // The saved intent behind the notification's content is the one that opens the error
        // screen with the messages.
        Intent tapped = shadowOf(result.contentIntent).getSavedIntent();
        ActivityController<ErrorResultActivity> screen = Robolectric.buildActivity(ErrorResultActivity.class, tapped).setup();
        TextView messages = screen.get().findViewById(R.id.errormessages);
        // Messages are separated by blank lines, and the note about the folder comes before the
        // failed file.
        assertEquals(Arrays.asList("\"inner\": " + app.getString(R.string.error_subdir_ignored),
                "\"bad.cr2\": Conversion failed: cannot read the input file"),
                Arrays.asList(messages.getText().toString().split("\n\n")));

        screen.get().findViewById(R.id.copyButton).performClick();
        assertEquals(messages.getText().toString(), app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // the screen on top takes a later result as a new intent
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(tapped.getComponent(), 0).launchMode);
        // A later intent with new messages replaces the text shown on the screen.
        screen.newIntent(new Intent(tapped).putExtra(ConverterService.EXTRA_ERROR_MESSAGES, "later"));
        assertEquals("later", messages.getText().toString());
        screen.get().findViewById(R.id.closeButton).performClick();
        assertTrue(screen.get().isFinishing());
    }

    /** Puts the test data's tiny DNG, a raw of 32 x 32 pixels that LibRaw develops, at the path. */
    private byte[] raw(String path) throws Exception {
        // Reads the resource from the test classpath; Files.copy fails if the target already
        // exists.
        try (InputStream in = getClass().getResourceAsStream("/tiny.dng")) {
            Files.copy(in, new File(root, path).toPath());
        }
        return Files.readAllBytes(new File(root, path).toPath());
    }

    @Test
    public void resultsAreNamedByActionBesideTheSources() throws Exception {
        byte[] raw = raw("a.dng");
        start(true);
        // JPEG and TIFF results take the source name with their own extension, while the copy of
        // a.dng becomes a-1.dng because a.dng itself already exists.
        run(ConverterService.Action.ACTION_CONVERT_JPEG, "a.dng");
        run(ConverterService.Action.ACTION_CONVERT_TIFF, "a.dng");
        assertEquals("Copy: 1 file copied / Finished", text(run(ConverterService.Action.ACTION_COPY, "a.dng")));
        assertEquals("Copying...\na.dng", status().getText().toString());
        // developed, not copied: Android's decoder would read the raw too
        byte[] jpeg = Files.readAllBytes(new File(root, "a.jpg").toPath());
        // 0xffd8 is the JPEG start-of-image marker, read big-endian from the first two bytes.
        assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | (jpeg[1] & 0xff));
        Bitmap developed = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(32, developed.getWidth());
        assertEquals(32, developed.getHeight());
        byte[] tiff = Files.readAllBytes(new File(root, "a.tif").toPath());
        // A TIFF begins with "II*\0" in little-endian order or "MM\0*" in big-endian order;
        // ISO-8859-1 maps each byte to exactly one char.
        assertTrue(Arrays.asList("II*\0", "MM\0*").contains(new String(tiff, 0, 4, "ISO-8859-1")));
        // More than 32 * 32 * 3 = 3072 bytes, which is three channels at one byte each, so the
        // file has room for the developed pixels.
        assertTrue(tiff.length > 32 * 32 * 3);
        assertFalse(Arrays.equals(raw, tiff));
        assertArrayEquals(raw, Files.readAllBytes(new File(root, "a-1.dng").toPath()));
    }

    @Test
    public void aFileLibRawCannotDevelopIsListedAsItsError() throws Exception {
        raw("a.dng");
        // 5000 zero bytes under a raw extension, which LibRaw rejects.
        Files.write(new File(root, "notes.cr2").toPath(), new byte[5000]);
        start(true);
        Notification result = run(ConverterService.Action.ACTION_CONVERT_JPEG, "a.dng", "notes.cr2");
        assertEquals("JPEG conversion: 1 of 2 converted / Finished with errors", text(result));
        // Each message ends with a blank line, so a single error ends in two newlines.
        assertEquals("\"notes.cr2\": Conversion failed: Unsupported file format or not RAW file\n\n",
                shadowOf(result.contentIntent).getSavedIntent().getStringExtra(ConverterService.EXTRA_ERROR_MESSAGES));
        assertFalse(exists("notes.jpg"));
    }

    @Test
    public void existingResultsAreSuffixedUnlessOverwriteIsOn() throws Exception {
        file("a.cr2");
        file("a.dng");
        file("a-1.dng");
        start(true);
        // a.dng and a-1.dng both exist, so the first free name for the result is a-2.dng.
        run(ConverterService.Action.ACTION_CONVERT_DNG, "a.cr2");
        assertEquals("a.cr2", read("a-2.dng"));
        assertEquals("a.dng", read("a.dng"));
        // With overwrite on, the result replaces a.dng instead of taking the next suffix, a-3.dng.
        params().mOverwriteFile = true;
        run(ConverterService.Action.ACTION_CONVERT_DNG, "a.cr2");
        assertEquals("a.cr2", read("a.dng"));
        assertFalse(exists("a-3.dng"));
    }

    @Test
    public void deleteRawRemovesSourcesOnceStoredInAnExistingSubfolder() throws Exception {
        file("a.cr2");
        file("trip/c.cr2");
        // out/trip is created beforehand, so the result of the folder trip goes into an existing
        // subfolder.
        new File(root, "out/trip").mkdirs();
        start(true);
        params().mOutLocation = folder("out");
        params().mDeleteRaw = true;
        // Both originals are gone after the run, and their results exist in out.
        assertEquals("DNG conversion: 2 files converted / Finished", text(run(ConverterService.Action.ACTION_CONVERT_DNG, "a.cr2", "trip")));
        assertEquals("a.cr2", read("out/a.dng"));
        assertEquals("trip/c.cr2", read("out/trip/c.dng"));
        assertFalse(exists("a.cr2"));
        assertFalse(exists("trip/c.cr2"));
    }

    @Test
    public void deleteRawIsTurnedOffWhenTheSourceMayNotBeWritten() throws Exception {
        file("a.cr2");
        // Without write access, both the source device and the output device ask for permission,
        // in that order.
        start(false);
        params().mDeleteRaw = true;
        prepare(ConverterService.Action.ACTION_CONVERT_DNG, "a.cr2");
        answer(false); // for the source
        answer(true); // for the output
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // The refused source turns deleting off, which a toast naming the device reports. The run
        // still starts because the output was granted.
        assertEquals(app.getString(R.string.source_device_no_permission) + " (internal)", ShadowToast.getTextOfLatestToast());
        finish(startService(shadowOf(app).getNextStartedService()));
        assertEquals("a.cr2", read("a.dng"));
        assertTrue(exists("a.cr2"));
    }

    @Test
    public void preparerStopsWithoutOutputFolderOrWritableDevice() throws Exception {
        file("a.cr2");
        new File(root, "out").mkdir();
        start(true);
        params().mOutLocation = folder("out");
        // The chosen output folder is removed after it was picked, so the preparer finds it
        // missing.
        new File(root, "out").delete();
        ConversionPreparer missing = prepare(ConverterService.Action.ACTION_CONVERT_DNG, "a.cr2");
        await(() -> missing.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(app.getString(R.string.output_location_not_existing) + " (internal:/out)", ShadowToast.getTextOfLatestToast());
        // The device of the dummy location cannot be written to, so the preparer stops with a
        // toast.
        params().mOutLocation = new DummyBackend.DummyStorageLocation();
        ConversionPreparer readOnly = prepare(ConverterService.Action.ACTION_CONVERT_DNG, "a.cr2");
        await(() -> readOnly.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(app.getString(R.string.output_device_not_writable) + " (No storage device)", ShadowToast.getTextOfLatestToast());
        // Neither preparer asked for a service start.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void missingDcpProfileFailsTheRun() throws Exception {
        file("a.cr2");
        file("p.dcp");
        start(true);
        params().mDcpItem = picker().getCurrentLocation().findItemBlocking("p.dcp");
        // The profile is chosen and then deleted, so the run fails before any file is converted.
        new File(root, "p.dcp").delete();
        Notification result = run(ConverterService.Action.ACTION_CONVERT_DNG, "a.cr2");
        // The whole run fails: the title carries an empty name and no result file is written.
        assertEquals("Failure:  / Finished with errors", text(result));
        assertEquals(app.getString(R.string.failure_profile_does_not_exist) + "\n\n",
                shadowOf(result.contentIntent).getSavedIntent().getStringExtra(ConverterService.EXTRA_ERROR_MESSAGES));
        assertFalse(exists("a.dng"));
    }

    @Test
    public void parametersArePersistedAndParcelled() throws Exception {
        file("p.dcp");
        new File(root, "out").mkdir();
        start(true);
        params().mEmbedOriginal = true;
        params().mOverwriteFile = true;
        params().mOutLocation = folder("out");
        params().mDcpItem = picker().getCurrentLocation().findItemBlocking("p.dcp");
        // Stores the parameters in the activity's private preferences, which the drawer of the
        // next start() loads.
        params().toPreferences(a.getPreferences(Activity.MODE_PRIVATE));
        start(true); // the drawer of a new main screen reads them back

        Parcel parcel = Parcel.obtain();
        // A round trip through a parcel; the read position must be reset to 0 before the data is
        // read back.
        params().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ConverterService.Parameters read = ConverterService.Parameters.CREATOR.createFromParcel(parcel);
        assertFalse(read.mDeleteRaw);
        assertTrue(read.mEmbedOriginal);
        assertTrue(read.mOverwriteFile);
        assertEquals("internal:/out", read.mOutLocation.getFullName());
        // The profile item still resolves to the same file after the parcel round trip.
        assertEquals(new File(root, "p.dcp"), read.mDcpItem.loadFileBlocking(app));
    }
}
