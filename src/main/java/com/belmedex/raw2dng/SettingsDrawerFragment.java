/*
 * Keeps a working copy of the converter parameters, loaded from the host activity's private
 * preferences, and mirrors it in the drawer's rows. onAttach must run first because it sets the
 * preferences that later steps read and write. onViewStateRestored wires each row from two
 * parallel resource arrays, then resetSettings pushes the parameters into the switches and the two
 * two-line labels. Switch toggles, file-picker results and the reset path all write the whole
 * parameter set back at once. The host activity is cast to MainActivity for its analytics object
 * and device list.
 */
package com.belmedex.raw2dng;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.belmedex.libfilepicker.Backend;
import com.belmedex.libfilepicker.FilePickerActivity;
import com.belmedex.libfilepicker.FilePickerFragment;

import io.fabric.sdk.android.Fabric;

import java.util.List;

/**
 * The settings drawer fragment.
 * <p>
 * The drawer lets the user change the conversion settings. Switch rows toggle flags, arrow rows
 * open a file picker or a dialog.
 */
public class SettingsDrawerFragment extends Fragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * These request codes tell the two picker results apart in onActivityResult.
     */
    private static final int REQUEST_DCP_FILE = 5342;
    private static final int REQUEST_DNG_DIR = 5343;

    /**
     * Fragment tag of the shown dialog.
     */
    protected static final String TAG_DIALOG = "TAG_DIALOG";


    /**
     * Holds the working copy of the configuration parameters.
     */
    private ConverterService.Parameters mConverterParams = new ConverterService.Parameters();

    /**
     * Returns the working copy of the configuration parameters.
     */
    protected ConverterService.Parameters getConverterParams() {
        // Returns the field itself, so callers that change it change this fragment's state and
        // what the next toPreferences writes.
        return mConverterParams;
    }

    /**
     * Plain labels of the output-folder and profile rows, captured in onViewStateRestored;
     * resetSettings needs them set because it uses their length as the start of the smaller
     * subtitle span.
     */
    private CharSequence mOutDirText;
    private CharSequence mDcpFileText;

    /**
     * The activity-private preferences that hold the converter parameters; the sharing consent
     * lives in the default shared preferences instead.
     */
    private SharedPreferences mPreferences;


    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // read persistent settings
        mPreferences = activity.getPreferences(Activity.MODE_PRIVATE);
        // Loading here makes getConverterParams return stored values even before the drawer view
        // exists.
        mConverterParams.fromPreferences(mPreferences);

    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle instance) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.settingsdrawer_fragment, container, false);
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        // Filling the rows after super restores view state means the values from preferences
        // replace any restored switch states.
        super.onViewStateRestored(savedInstanceState);

        // Dynamically populate the settings list
        final String[] labels = getResources().getStringArray(R.array.settingsdrawer_row_text);
        // The labels and layout ids are parallel arrays: entry i of one pairs with entry i of the
        // other, so the label array needs at least as many entries.
        final TypedArray rowLayouts =
                getResources().obtainTypedArray(R.array.settingsdrawer_row_layout_ids);

        for (int i = 0; i < rowLayouts.length(); i++) {
            // -1111 is only the fallback for an entry that is not a resource id.
            final int resId = rowLayouts.getResourceId(i, -1111);

            final View layout = getView().findViewById(resId);

            final TextView textView =
                    layout.findViewById(R.id.settingsdrawer_row_textview);
            final Switch checkbox = layout.findViewById(R.id.settingsdrawer_row_switchbox);
            final View moreArrow = layout.findViewById(R.id.more_arrow);

            textView.setText(labels[i]);

            // The row id becomes the switch's tag; onCheckedChanged switches on it and
            // resetSettings finds each switch by it.
            if (checkbox != null) {
                checkbox.setTag(resId);
                checkbox.setOnCheckedChangeListener(this);
            }
            // Only rows with an arrow get a click listener, and it goes on the whole row, so
            // onClick receives the row whose id is resId.
            if (moreArrow != null) {
                layout.setOnClickListener(this);
            }

            if (resId == R.id.settingsdrawer_row_arrow_selectoutdir) {
                mOutDirText = labels[i];
            }
            if (resId == R.id.settingsdrawer_row_arrow_applyprofile) {
                mDcpFileText = labels[i];
            }

        }

        // The TypedArray must not be read after recycle, so this stays after the loop.
        rowLayouts.recycle();

        mConverterParams.fromPreferences(mPreferences);
        // The reload makes the working copy match what is stored before the view shows it.
        resetSettings(mConverterParams);
    }


    void resetSettings(final ConverterService.Parameters params) {
        // Only the consent flag is read here; the other switches come from params.
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getActivity());

        final boolean allowSharingData = sharedPref.getBoolean("data_sharing_consent", false);

        // init switch boxes
        ((Switch) getView().findViewWithTag(R.id.settingsdrawer_row_switch_deleteraw)).setChecked(
                params.mDeleteRaw);
        ((Switch) getView().findViewWithTag(R.id.settingsdrawer_row_switch_embedraw)).setChecked(
                params.mEmbedOriginal);
        ((Switch) getView().findViewWithTag(
                R.id.settingsdrawer_row_switch_overwriteexisting)).setChecked(params.mOverwriteFile);
        ((Switch) getView().findViewWithTag(
                R.id.settingsdrawer_row_switch_sharing_consent)).setChecked(allowSharingData);


        // init multi level text views
        String out = params.mOutLocation == null ?
                getString(R.string.subtitle_dngfolder_none) : params.mOutLocation.getFullName();
        // With the label "Output folder" (13 chars) and the path "/DCIM", the span runs from index
        // 13 to the end, so the newline and path are drawn at 80% size.
        SpannableStringBuilder sb = new SpannableStringBuilder(mOutDirText + "\n" + out);
        sb.setSpan(new RelativeSizeSpan(0.8f), mOutDirText.length(), sb.length(),
                   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) getView().findViewById(
                R.id.settingsdrawer_row_arrow_selectoutdir).findViewById(
                R.id.settingsdrawer_row_textview)).setText(sb);


        // The profile row shows only the item's name, while the output row shows the full name.
        out = params.mDcpItem == null ?
                getString(R.string.subtitle_dcpfile_none) : params.mDcpItem.getName();

        sb = new SpannableStringBuilder(mDcpFileText + "\n" + out);
        sb.setSpan(new RelativeSizeSpan(0.8f), mDcpFileText.length(), sb.length(),
                   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) getView().findViewById(
                R.id.settingsdrawer_row_arrow_applyprofile).findViewById(
                R.id.settingsdrawer_row_textview)).setText(sb);
    }


    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        // Calling setChecked in resetSettings also fires this listener, so filling the switches
        // writes the parameters back to preferences; the consent switch filled with the stored
        // choice changes nothing.
        switch ((Integer) buttonView.getTag()) {
            // Each flag case only updates the working copy; persisting happens once after the
            // switch.
            case R.id.settingsdrawer_row_switch_deleteraw:
                mConverterParams.mDeleteRaw = isChecked;
                break;
            case R.id.settingsdrawer_row_switch_embedraw:
                mConverterParams.mEmbedOriginal = isChecked;
                break;
            case R.id.settingsdrawer_row_switch_overwriteexisting:
                mConverterParams.mOverwriteFile = isChecked;
                break;
            case R.id.settingsdrawer_row_switch_sharing_consent:
                // An unchanged consent value breaks out early, so analytics, Crashlytics and the
                // timestamp are left alone; the parameters are still written below.
                if (isChecked == PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("data_sharing_consent", false)) {
                    break;
                }
                ((MainActivity) getActivity()).mFirebaseAnalytics.setAnalyticsCollectionEnabled(
                        isChecked);
                if (isChecked) {
                    // Crashlytics is started only on opt-in; opting out here only turns analytics
                    // collection off.
                    Fabric.with(getActivity(), new Crashlytics());
                }
                // The timestamp records when the choice last changed; apply writes the preferences
                // asynchronously.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(
                        "data_sharing_consent", isChecked).putLong("data_sharing_consent_timestamp",
                                                                   System.currentTimeMillis()).apply();
                break;
        }

        // Every toggle, the consent switch included, writes all converter parameters.
        mConverterParams.toPreferences(mPreferences);
    }

    public void onClick(final View view) {
        final int resId = view.getId();

        FilePickerFragment.FilepickerConfig config = new FilePickerFragment.FilepickerConfig();

        switch (resId) {
            case R.id.settingsdrawer_row_arrow_selectoutdir:
                // Folder creation is allowed unless the active device reports NOT_CAPABLE; any
                // other capability value enables it.
                config.mAllowDirCreate = (((MainActivity) getActivity()).mMultiDeviceFragment
                        .getActiveDevice().isCreateSubLocationCapable() != Backend.StorageDevice.CAPABILITY.NOT_CAPABLE);

                List<Backend.StorageDevice> storages =
                        ((MainActivity) getActivity()).mMultiDeviceFragment.getStorageDevices();
                Backend.StorageDevice activeDev =
                        ((MainActivity) getActivity()).mMultiDeviceFragment.getActiveDevice();

                // The picker is started through the activity with the device list and active
                // device, so both pickers browse the same storages as the main view.
                getActivity().startActivityForResult(
                        FilePickerActivity.encodeParameters(getActivity(),
                                                            getString(R.string.title_dng_picker),
                                                            getString(R.string.subtitle_dng_picker),
                                                            config, storages, activeDev),
                        REQUEST_DNG_DIR);
                // The slide animation is set right after starting the picker so it applies to that
                // transition.
                getActivity().overridePendingTransition(android.R.anim.slide_in_left,
                                                        android.R.anim.slide_out_right);

                break;

            case R.id.settingsdrawer_row_arrow_applyprofile:

                // The profile picker accepts exactly one file; the folder picker keeps the
                // config's default selection logic.
                config.mSelectionLogic = FilePickerFragment.FilepickerConfig.SelectionLogic.SINGLE_FILE;

                List<Backend.StorageDevice> storagesDcp =
                        ((MainActivity) getActivity()).mMultiDeviceFragment.getStorageDevices();
                Backend.StorageDevice activeDevDcp =
                        ((MainActivity) getActivity()).mMultiDeviceFragment.getActiveDevice();

                getActivity().startActivityForResult(
                        FilePickerActivity.encodeParameters(getActivity(),
                                                            getString(R.string.title_dcp_picker),
                                                            getString(R.string.subtitle_dcp_picker),
                                                            config, storagesDcp,
                                                            activeDevDcp), REQUEST_DCP_FILE);

                getActivity().overridePendingTransition(android.R.anim.slide_in_left,
                                                        android.R.anim.slide_out_right);
                break;

            case R.id.settingsdrawer_row_arrow_about:
                // The about text goes through TextDialog, which renders it as HTML if it contains
                // '<'.
                RetainedDialog.TextDialog.newInstance(R.string.title_about,
                                                      getString(R.string.text_about),
                                                      R.string.button_close)
                        .show(getFragmentManager(), TAG_DIALOG);
                break;
        }

    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // only OK (take the picked item) and RESULT_RESET (clear the setting) are handled
        if ((resultCode != Activity.RESULT_OK) && (resultCode != FilePickerActivity.RESULT_RESET)) {
            return;
        }

        switch (requestCode) {
            case REQUEST_DCP_FILE:
                // RESULT_RESET clears the profile to null; RESULT_OK takes the first checked file,
                // so a picker returning two files keeps only the first.
                mConverterParams.mDcpItem = (resultCode != Activity.RESULT_OK) ?
                        null :
                        FilePickerActivity.decodeCheckedFiles(data).get(0);
                break;
            case REQUEST_DNG_DIR:
                mConverterParams.mOutLocation = (resultCode != Activity.RESULT_OK) ?
                        null :
                        FilePickerActivity.decodeLocation(data);
                break;
        }

        // The labels are refreshed first, then the changed parameters are persisted.
        resetSettings(mConverterParams);
        mConverterParams.toPreferences(mPreferences);
    }
}
