/*
 * Drives MainActivity's settings drawer through clicks and checks that the switches, output folder
 * and DCP profile rows persist when a second MainActivity is built. The pick helper starts the
 * FilePickerActivity that a row requests, acts on it and hands its result back by hand. setUp
 * writes consent to the default preferences and creates profile.dcp in external storage before any
 * activity is built. The About row is expected to open a dialog showing text_about.
 */
package com.belmedex.raw2dng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import com.belmedex.libfilepicker.FilePickerActivity;
import com.belmedex.libfilepicker.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** J8: the settings drawer's switches, output-folder and DCP rows and About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDrawerFragmentTest {
    /**
     * Each switch is clicked once and then expected checked on the next start, so each one must
     * start unchecked.
     */
    private static final int[] SWITCHES = {R.id.settingsdrawer_row_switch_deleteraw,
            R.id.settingsdrawer_row_switch_embedraw, R.id.settingsdrawer_row_switch_overwriteexisting};

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("data_sharing_consent", true).putLong("data_sharing_consent_timestamp", 1).commit();
        // This is the file that the DCP picker selects by name. If it already exists,
        // createNewFile returns false, which is ignored.
        new File(Environment.getExternalStorageDirectory(), "profile.dcp").createNewFile();
        Screens.grantStorage();
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Screens.item(activity, "profile.dcp");
        return activity;
    }

    private static String row(Activity activity, int id) {
        // Each row shows its title and value on two lines, for example "Output
        // folder\ninternal:/".
        return ((TextView) activity.findViewById(id).findViewById(R.id.settingsdrawer_row_textview)).getText().toString();
    }

    private static Switch switchOf(Activity activity, int id) {
        return activity.findViewById(id).findViewById(R.id.settingsdrawer_row_switchbox);
    }

    /** Taps the row, runs the picker it starts through pick and hands the result back. */
    private static FilePickerActivity pick(MainActivity activity, int rowId, String check, int menuItem) throws Exception {
        activity.findViewById(rowId).performClick();
        // Robolectric does not route results between activities, so the intent the row started is
        // rebuilt as a real FilePickerActivity, and its result is passed back below.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        View item = Screens.item(picker, "profile.dcp");
        // With check set, profile.dcp is selected. Otherwise it is only looked up and the picker's
        // current folder stands.
        if (check != null) item.performClick();
        // A menuItem of 0 means the picker is left with back instead of a menu action.
        if (menuItem != 0) shadowOf(picker).clickMenuItem(menuItem); else picker.onBackPressed();
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    @Test
    public void drawerSetsAndKeepsTheSettings() throws Exception {
        MainActivity activity = start();
        for (int id : SWITCHES) switchOf(activity, id).performClick();

        FilePickerActivity picker = pick(activity, R.id.settingsdrawer_row_arrow_selectoutdir, null, R.id.action_ok);
        // The picker opens on the same device that is active in the main activity.
        assertEquals(activity.mMultiDeviceFragment.getActiveDevice(), Screens.devices(picker).getActiveDevice());
        Toolbar toolbar = Screens.devices(picker).getActiveFragment().getView().findViewById(R.id.filepicker_fragment_toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_new_folder).isVisible());
        // OK without selecting anything keeps the picker's current folder, shown as internal:/.
        assertEquals("Output folder\ninternal:/", row(activity, R.id.settingsdrawer_row_arrow_selectoutdir));
        pick(activity, R.id.settingsdrawer_row_arrow_applyprofile, "profile.dcp", R.id.action_ok);
        assertEquals("DCP profile\nprofile.dcp", row(activity, R.id.settingsdrawer_row_arrow_applyprofile));

        // A fresh MainActivity reads the same preferences, so these checks show the values were
        // stored, not only displayed.
        activity = start();
        for (int id : SWITCHES) assertTrue(switchOf(activity, id).isChecked());
        assertEquals("Output folder\ninternal:/", row(activity, R.id.settingsdrawer_row_arrow_selectoutdir));
        assertEquals("DCP profile\nprofile.dcp", row(activity, R.id.settingsdrawer_row_arrow_applyprofile));

        activity.findViewById(R.id.settingsdrawer_row_arrow_about).performClick();
        // The looper is drained so the dialog is showing before getLatestDialog reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.text_about),
                ((TextView) about.findViewById(R.id.textdialog_text)).getText().toString());
    }

    @Test
    public void pickerResetClearsTheFolderAndBackKeepsIt() throws Exception {
        MainActivity activity = start();
        pick(activity, R.id.settingsdrawer_row_arrow_selectoutdir, null, R.id.action_ok);
        // Back returns no selection, and the row below confirms the earlier folder is kept.
        pick(activity, R.id.settingsdrawer_row_arrow_selectoutdir, null, 0);
        assertEquals("Output folder\ninternal:/", row(activity, R.id.settingsdrawer_row_arrow_selectoutdir));
        // Reset clears the stored folder, and the row falls back to the same-folder text.
        pick(activity, R.id.settingsdrawer_row_arrow_selectoutdir, null, R.id.action_reset);
        assertEquals("Output folder\nSame folder as the raw files", row(activity, R.id.settingsdrawer_row_arrow_selectoutdir));
    }
}
