/*
 * Shows a dialog asking for a new folder name and passes an accepted name to the registered
 * listener. The OK button stays disabled until the text is a valid name, and a click with an
 * invalid name leaves the dialog open.
 */
package com.belmedex.libfilepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class NewFolderFragment extends DialogFragment {

    private OnNewFolderListener mListener = null;

    public interface OnNewFolderListener {
        void onNewFolder(String foldername);
    }

    public void registerListener(OnNewFolderListener listener) {
        mListener = listener;
    }

    /**
     * Lets showDialog find a dialog the fragment manager already holds.
     */
    static final String TAG = "dialogfragment_new_folder";

    public static void showDialog(FragmentManager manager, OnNewFolderListener listener) {
        // A dialog restored with its screen keeps its input and takes the new listener.
        NewFolderFragment fragment = (NewFolderFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new NewFolderFragment();
            fragment.show(manager, TAG);
        }
        fragment.registerListener(listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Buttons get null listeners here; the real ones are set in onShow, because AlertDialog's
        // own button handling closes the dialog on any click.
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.filepickerfragment_dialog_new_folder)
                .setTitle(R.string.action_create_new_folder)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {

                final AlertDialog dialog = (AlertDialog) di;

                final EditText editText = dialog.findViewById(R.id.edit_text);

                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                final Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Starts disabled because the text watcher only runs on a change, and the field
                // starts empty.
                ok.setEnabled(false);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String newfoldername = editText.getText().toString();
                        // Checked again at click time, so OK never submits an invalid name even if
                        // the button state lags.
                        if (isValidName(newfoldername) == false) {
                            return;
                        }
                        // Without a listener the dialog still closes, and the name is dropped.
                        if (mListener != null) {
                            mListener.onNewFolder(newfoldername);
                        }
                        dialog.dismiss();
                    }
                });

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        ok.setEnabled(isValidName(s.toString()));
                    }
                });
            }
        });
        return dialog;
    }

    private boolean isValidName(String name) {
        // A name is valid when non-empty, free of "/" and neither "." nor ".."; for example "a/b"
        // and ".." are rejected, while "..." is accepted.
        return TextUtils.isEmpty(name) == false && name.contains("/") == false && name.equals(".") == false && name.equals("..") == false;
    }
}
