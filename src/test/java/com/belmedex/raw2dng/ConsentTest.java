/*
 * Checks through Robolectric when the main screen asks for data-sharing consent and what each
 * answer does. The choice and the time it was made are kept in the default shared preferences
 * under "data_sharing_consent" and "data_sharing_consent_timestamp". Collection is judged by
 * whether an analytics event reaches the "FirebaseAnalytics" log tag. Each test builds a fresh
 * MainActivity with start() and then reads the dialog, the drawer switch and the stored values. A
 * refusal is not asked again at 89 days but is asked again at 91, while a stored consent with a
 * zeroed time shows no dialog.
 */
package com.belmedex.raw2dng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** J2: the data-sharing consent dialog, its 90-day rule and the drawer's sharing switch. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    /**
     * Milliseconds in one day; the long type keeps products such as 89 * DAY = 7,689,600,000
     * exact, which is past the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The same store the activity reads, so values written here are seen by the next start(), and
     * values the dialog stores can be read back here.
     */
    private final SharedPreferences mPrefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Grants both storage permissions before the activity is created, then idles the main looper
     * so that work posted during start-up has run before the test looks at dialogs or logs.
     */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clears the log before logging a "probe" event, so only an entry produced by this call counts
     * as collection and earlier entries cannot make the result true.
     */
    private static boolean collects(MainActivity activity) {
        ShadowLog.clear();
        activity.mFirebaseAnalytics.logEvent("probe", null);
        return !ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty();
    }

    @Test
    public void firstStartAsksAndOkStoresTheChoice() {
        MainActivity activity = start();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty()); // no app_open without consent
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no stored choice the dialog opens with its switch on; after a refusal the second
        // test finds it off.
        assertTrue(((Switch) dialog.findViewById(R.id.settingsdrawer_row_switchbox)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Confirming with OK stores the switch state, true here, together with a nonzero time of
        // choice, and something is then logged under the "Fabric" tag.
        assertTrue(mPrefs.getBoolean("data_sharing_consent", false));
        assertTrue(mPrefs.getLong("data_sharing_consent_timestamp", 0) > 0);
        assertFalse(ShadowLog.getLogsForTag("Fabric").isEmpty());
        assertTrue(collects(activity));

        Switch drawerSwitch = activity.findViewById(R.id.settingsdrawer_row_switch_sharing_consent)
                .findViewById(R.id.settingsdrawer_row_switchbox);
        assertTrue(drawerSwitch.isChecked());
        // Turning the drawer switch off writes false at once without a dialog, and collection
        // stops in the same activity.
        drawerSwitch.performClick();
        assertFalse(mPrefs.getBoolean("data_sharing_consent", true));
        assertFalse(collects(activity));

        // Clears the record of shown dialogs so that the count below covers only the second start,
        // which keeps collection off and shows no dialog.
        ShadowDialog.reset();
        assertFalse(collects(start()));
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusalIsAskedAgainAfter90DaysWithTheSwitchOff() {
        long now = System.currentTimeMillis();
        // A refusal made 89 days ago is still within the wait, so this start shows no dialog.
        mPrefs.edit().putBoolean("data_sharing_consent", false)
                .putLong("data_sharing_consent_timestamp", now - 89 * DAY).commit();
        start();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // At 91 days the refusal has expired, so the dialog returns with its switch off to match
        // the stored refusal.
        mPrefs.edit().putLong("data_sharing_consent_timestamp", now - 91 * DAY).commit();
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(((Switch) dialog.findViewById(R.id.settingsdrawer_row_switchbox)).isChecked());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // refused again: the wait restarts
        shadowOf(Looper.getMainLooper()).idle();
        // The stored time now lies within the last day, so confirming the refusal again restarts
        // the wait instead of keeping the old 91-day mark.
        assertTrue(mPrefs.getLong("data_sharing_consent_timestamp", 0) > now - DAY);
        assertTrue(ShadowLog.getLogsForTag("Fabric").isEmpty());

        ShadowDialog.reset();
        start();
        // A stored consent with a time of 0 is far older than 90 days, yet no dialog appears, so
        // only refusals expire; the time also stays 0 after the start.
        mPrefs.edit().putBoolean("data_sharing_consent", true).putLong("data_sharing_consent_timestamp", 0).commit();
        start();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        assertEquals(0, mPrefs.getLong("data_sharing_consent_timestamp", -1)); // the drawer's switch filled in is no new choice
    }
}
