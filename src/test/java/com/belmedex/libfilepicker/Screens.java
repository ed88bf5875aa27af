package com.belmedex.libfilepicker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helper: grants storage access the way a user would, and waits for and taps the file lists. */
public class Screens {
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The primary storage device ("internal") as FileBackend discovers it. */
    public static Backend.StorageDevice internal(Activity activity) {
        List<Backend.StorageDevice> found = new ArrayList<>();
        // found.get(0) is read right after this call, so this relies on the listener running
        // before discoverDevices returns. An empty result throws IndexOutOfBoundsException.
        Backend.getInstance(Backend.Type.FILE_PRIMARY).discoverDevices(activity, new Backend.BackendDiscoveryListener() {
            public void onDiscoveredStorageDevices(List<Backend.StorageDevice> devices) { found.addAll(devices); }
            public void onRemovedStorageDevices(List<Backend.StorageDevice> devices) {}
        });
        return found.get(0);
    }

    /** Runs the main looper until the condition holds (at most about 10 s). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms gives about 10 s, plus the time the condition itself takes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle, then the assert: a condition never met fails the test instead of
        // returning quietly.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    public static MultiDeviceFragment devices(Activity activity) {
        return (MultiDeviceFragment) activity.getFragmentManager().findFragmentById(R.id.multidevice_fragment);
    }

    public static RecyclerView list(Activity activity) {
        View view = devices(activity).getActiveFragment().getView();
        return view == null ? null : view.findViewById(R.id.listview_filepicker_fragment);
    }

    /** Waits until the active list shows an item with this name and returns its row. */
    public static View item(Activity activity, String name) throws InterruptedException {
        // An array, because the lambda below can only capture effectively final locals.
        View[] row = new View[1];
        idleUntil(() -> {
            RecyclerView list = list(activity);
            for (int i = 0; list != null && i < list.getChildCount(); i++) {
                TextView text = list.getChildAt(i).findViewById(R.id.fileobject_textinfo);
                // Matches the name on the first line. The view kept is the row's text view, which
                // is what callers tap.
                if (text.getText().toString().split("\n")[0].equals(name)) row[0] = text;
            }
            return row[0] != null;
        });
        return row[0];
    }

    /** Taps the active list's "new folder" and types the name; returns the dialog's OK button. */
    public static Button newFolder(Activity activity, String name) {
        Toolbar toolbar = devices(activity).getActiveFragment().getView().findViewById(R.id.filepicker_fragment_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_new_folder, 0);
        // Lets the dialog show before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // Assumes the new-folder dialog is the latest dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        return dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    }
}
