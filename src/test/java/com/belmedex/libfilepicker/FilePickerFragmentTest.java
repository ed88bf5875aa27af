/*
 * Robolectric tests of the file list screen: browsing and thumbnails, checkbox rules, the device
 * popup and the in-place loading error. Each test lays out files under the emulated primary
 * storage, then calls start(), which grants read access, builds the activity named by the intent
 * and stores its controller and MultiDeviceFragment in fields. rows(), boxes() and list() read the
 * current active fragment through that field, so start() must run before them, and a later start()
 * repoints them at the new screen. dng() writes a tiny raw file so raw thumbnails can be
 * exercised.
 */
package com.belmedex.libfilepicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmedex.libfilepicker.FilePickerFragment.FilepickerConfig;
import com.belmedex.raw2dng.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilePickerFragmentTest {
    /**
     * Robolectric's emulated external storage; each test creates its files here before starting a
     * screen.
     */
    private final File root = Environment.getExternalStorageDirectory();
    private MultiDeviceFragment devices;
    private ActivityController<? extends Activity> controller;

    /** J3: folders and "..", raw and JPEG thumbnails, list/grid, select all, files appearing and going on disk. */
    @Test
    public void browse() throws Exception {
        new File(root, "sub").mkdir();
        new File(root, "sub/in.txt").createNewFile();
        dng(new File(root, "a.dng"));
        try (FileOutputStream out = new FileOutputStream(new File(root, "b.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        FilePickerFragment f = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // Both thumbnails load asynchronously, so the test waits for them before asserting the
        // listing.
        Screens.idleUntil(() -> thumb("a.dng") && thumb("b.jpg"));
        // rows() keeps the on-screen child order, so this also checks that the folder comes before
        // the files.
        assertEquals(Arrays.asList("sub", "a.dng", "b.jpg"), Arrays.asList(rows().keySet().toArray()));

        Toolbar bar = f.getView().findViewById(R.id.filepicker_fragment_toolbar);
        bar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals(2, f.getCheckedFiles().size());
        // A second select-all, right after the first, clears every check instead of checking more.
        bar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertFalse(f.hasChecked());

        bar.getMenu().performIdentifierAction(R.id.action_view_grid, 0);
        // Switching to the grid rebuilds the rows, so the test waits for all three to come back.
        Screens.idleUntil(() -> rows().size() == 3);
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        // In grid mode the toolbar offers the list view as the way back.
        assertTrue(bar.getMenu().findItem(R.id.action_view_list).isVisible());

        rows().get("sub").findViewById(R.id.fileobject_textinfo).performClick();
        // Inside sub the list holds just the parent row and the one file there.
        Screens.idleUntil(() -> rows().keySet().equals(new java.util.HashSet<>(Arrays.asList("..", "in.txt"))));
        rows().get("..").findViewById(R.id.fileobject_textinfo).performClick();
        Screens.idleUntil(() -> rows().containsKey("a.dng"));

        // Creating and then deleting a file on disk must add and remove its row with no user
        // action.
        File c = new File(root, "c.dng");
        c.createNewFile();
        Screens.idleUntil(() -> rows().containsKey("c.dng"));
        c.delete();
        Screens.idleUntil(() -> !rows().containsKey("c.dng"));
    }

    /** Checking follows the single/multi/dirs rules and the raw-only and pictures-only filters. */
    @Test
    public void checkingFollowsSelectionRules() throws Exception {
        new File(root, "sub").mkdir();
        for (String name : new String[]{"a.dng", "b.dng", "c.jpg", "d.txt"}) new File(root, name).createNewFile();
        FilePickerFragment f = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // MainActivity's settings give boxes only to the folder and the two raw files; the JPEG
        // and the text file get none.
        assertEquals("[sub, a.dng, b.dng]", boxes());

        FilepickerConfig config = new FilepickerConfig();
        config.mSelectionLogic = FilepickerConfig.SelectionLogic.SINGLE_FILE;
        // Each start() builds a new picker on the same device and replaces controller and devices.
        f = start(picker(config, f.getStorageDevice()));
        // Single-file logic puts boxes on all four files and none on the folder.
        assertEquals("[a.dng, b.dng, c.jpg, d.txt]", boxes());
        java.util.List<Boolean> hasChecked = new java.util.ArrayList<>();
        f.registerSelectionListener(hasChecked::add);
        rows().get("a.dng").findViewById(R.id.fileobject_textinfo).performClick();
        rows().get("b.dng").findViewById(R.id.fileobject_textinfo).performClick();
        // Clicking b.dng after a.dng replaces the check, leaving one file checked.
        assertEquals("[b.dng]", checked(f));
        // The listener's latest call reports that something is checked.
        assertEquals(Boolean.TRUE, hasChecked.get(hasChecked.size() - 1));

        config.mSelectionLogic = FilepickerConfig.SelectionLogic.MULTIPLE_FILES;
        config.mSelectionFilter = FilepickerConfig.SelectionFilter.ONLY_PICTURES;
        f = start(picker(config, f.getStorageDevice()));
        // The pictures-only filter adds c.jpg next to the raw files and still leaves out d.txt and
        // the folder.
        assertEquals("[a.dng, b.dng, c.jpg]", boxes());
        ((Toolbar) f.getView().findViewById(R.id.filepicker_fragment_toolbar)).getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("[a.dng, b.dng, c.jpg]", checked(f));
    }

    /** The toolbar's device popup switches to the device picked. */
    @Test
    public void devicePopupSwitchesDevice() throws Exception {
        new File(root, "a.dng").createNewFile();
        // The card directory sits next to primary storage, so each device lists its own files.
        File sd = new File(root.getParentFile(), "sd1");
        new File(sd, "card.dng").getParentFile().mkdirs();
        new File(sd, "card.dng").createNewFile();
        Backend.StorageDevice internal = device("internal", root), card = device("sd1", sd);
        FilePickerFragment f = start(FilePickerActivity.encodeParameters(RuntimeEnvironment.getApplication(), "t", "s",
                new FilepickerConfig(), Arrays.asList(internal, card), internal));
        assertEquals("internal", devices.getActiveDevice().getName());
        Toolbar bar = f.getView().findViewById(R.id.filepicker_fragment_toolbar);
        // Clicks every ImageButton in the toolbar, which opens the device popup.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        }
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // Menu item id 1 is the second device passed, sd1.
        assertEquals("sd1", popup.getMenu().findItem(1).getTitle());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
        // The switch replaces the active fragment, so the test waits for a new one that lists the
        // card's file.
        Screens.idleUntil(() -> devices.getActiveFragment() != f && rows().containsKey("card.dng"));
        assertEquals("sd1", devices.getActiveDevice().getName());
    }

    /** A folder that cannot be listed (gone before it is opened) shows the loading error in place of the list. */
    @Test
    public void loadingErrorShownInPlace() throws Exception {
        File gone = new File(root, "gone");
        gone.mkdir();
        FilePickerFragment f = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        // The row is captured while the folder still exists; deleting the folder afterwards makes
        // opening it fail.
        View row = rows().get("gone");
        gone.delete();
        row.findViewById(R.id.fileobject_textinfo).performClick();
        Screens.idleUntil(() -> f.getView().findViewById(R.id.layout_backend_error).getVisibility() == View.VISIBLE);
        assertEquals("Could not load this location",
                ((TextView) f.getView().findViewById(R.id.textview_backend_error_message)).getText().toString());
        // A screen rebuilt from its saved state (e.g. rotated) shows the error again.
        controller.recreate();
        // After recreate the devices field still points at the old fragment, so the new one is
        // looked up through the controller.
        View view = ((MultiDeviceFragment) controller.get().getFragmentManager()
                .findFragmentById(R.id.multidevice_fragment)).getActiveFragment().getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_backend_error).getVisibility());
        assertEquals("Could not load this location",
                ((TextView) view.findViewById(R.id.textview_backend_error_message)).getText().toString());
    }

    /**
     * Intent for a picker with one device, which is also the active one.
     */
    private static Intent picker(FilepickerConfig config, Backend.StorageDevice device) {
        return FilePickerActivity.encodeParameters(RuntimeEnvironment.getApplication(), "t", "s", config,
                Arrays.asList(device), device);
    }

    /** A file storage device as it arrives in an intent. */
    private static Backend.StorageDevice device(String name, File dir) {
        // Fields are written in the order FileStorageDevice.CREATOR reads them back: name,
        // directory Uri, then a boolean.
        android.os.Parcel p = android.os.Parcel.obtain();
        p.writeString(name);
        p.writeParcelable(android.net.Uri.fromFile(dir), 0);
        p.writeValue(false);
        // Rewinds the parcel so reading starts again at the name.
        p.setDataPosition(0);
        return com.belmedex.libfilepicker.backend.FileBackend.FileStorageDevice.CREATOR.createFromParcel(p);
    }

    /** Names of the rows with a checkbox. */
    private String boxes() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Map.Entry<String, View> row : rows().entrySet()) {
            // Keys come in row order, so the result also checks the order of the rows with a box.
            if (row.getValue().findViewById(R.id.fileobject_checkbox).getVisibility() == View.VISIBLE) names.add(row.getKey());
        }
        return names.toString();
    }

    private static String checked(FilePickerFragment f) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Backend.StorageItem item : f.getCheckedFiles()) names.add(item.getName());
        // Sorted so the result does not depend on the order in which items were checked.
        java.util.Collections.sort(names);
        return names.toString();
    }

    private FilePickerFragment start(Intent intent) throws Exception {
        // Read access is granted before the activity starts, so the screen lists files instead of
        // asking for access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        Activity a = controller.get();
        devices = (MultiDeviceFragment) a.getFragmentManager().findFragmentById(R.id.multidevice_fragment);
        // Fails through idleUntil if no row appears, so each test needs at least one entry in the
        // starting folder.
        Screens.idleUntil(() -> !rows().isEmpty());
        return devices.getActiveFragment();
    }

    private RecyclerView list() {
        View view = devices.getActiveFragment().getView();
        // Null while the active fragment has no view yet.
        return view == null ? null : view.findViewById(R.id.listview_filepicker_fragment);
    }

    /** The rows shown, by file name. */
    private Map<String, View> rows() {
        Map<String, View> rows = new LinkedHashMap<>();
        for (int i = 0; list() != null && i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            // The row's key is the first line of its text info; two rows with the same first line
            // would keep only the later one.
            rows.put(((TextView) row.findViewById(R.id.fileobject_textinfo)).getText().toString().split("\n")[0], row);
        }
        return rows;
    }

    private boolean thumb(String name) {
        View row = rows().get(name);
        ImageView icon = row == null ? null : row.findViewById(R.id.fileobject_thumb);
        // True only when the icon holds a BitmapDrawable whose bitmap is 200 pixels wide; any
        // other drawable or width gives false.
        return icon != null && icon.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 200;
    }

    /** Writes a tiny DNG: a 16x16 RGB thumbnail in IFD0 and a 32x32 CFA raw in its SubIFD. */
    static void dng(File file) throws Exception {
        // A zeroed little-endian buffer of 3028 bytes; the second int, 8, is the offset of the
        // first directory, right after the 8-byte header.
        ByteBuffer b = ByteBuffer.allocate(3028).order(ByteOrder.LITTLE_ENDIAN).putInt(0x2A4949).putInt(8);
        // Rows 0 to 8 form the first directory and rows 9 to 15 the second; each row holds tag,
        // type and value.
        int[][] tags = {{254, 4, 1}, {256, 4, 16}, {257, 4, 16}, {258, 3, 8}, {259, 3, 1}, {273, 4, 212}, {279, 4, 768},
                {330, 4, 122}, {50706, 1, 0x401}, {254, 4, 0}, {256, 4, 32}, {257, 4, 32}, {258, 3, 16},
                {262, 3, 32803}, {273, 4, 980}, {279, 4, 2048}};
        for (int i = 0; i < tags.length; i++) {
            // A directory starts with its entry count: 9 before the first, 7 before the second.
            if (i == 0 || i == 9) b.putShort((short) (i == 0 ? 9 : 7));
            // Each entry takes 12 bytes; type 1 gets a count of 4, every other type a count of 1.
            b.putShort((short) tags[i][0]).putShort((short) tags[i][1]).putInt(tags[i][1] == 1 ? 4 : 1).putInt(tags[i][2]);
            // A zero next-directory offset closes each directory. The offsets follow from this: 8
            // + 2 + 9 * 12 + 4 = 122, where the second directory starts, and 122 + 2 + 7 * 12 + 4
            // = 212, where the thumbnail bytes begin.
            if (i == 8 || i == 15) b.putInt(0);
        }
        // 768 = 16 * 16 * 3 thumbnail bytes run from 212 to 980; the 2048 = 32 * 32 * 2 raw bytes
        // after them stay zero and end exactly at 3028.
        for (int i = 0; i < 768; i++) b.put((byte) (i * 5));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }
}
