package com.belmedex.raw2dng;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.StringRes;

import java.io.Serializable;

/**
 * A DialogFragment with a few conveniences.
 *
 * The fragment instance is retained across configuration changes.
 */
public abstract class RetainedDialog extends DialogFragment {
    private static final String KEY_TITLE = "KEY_TITLE";


    /**
     * Replaces substrings enclosed in % with rich text. The text is restricted to the following
     * format.
     * <ul>
     * <li>link: replaces the enclosed text %l<i>link url</i>#<i>link text</i>%</li>
     * <li>bullet: replaces the enclosed text %b<i>some text</i>% with bullet and linebreak</li>
     * </ul>
     *
     * @param resid   the string resource to expand
     * @param context host context
     * @return expanded rich text
     */
    public static CharSequence parseRichText(@StringRes final int resid, final Context context) {
        // Splitting on % leaves plain text and markup fragments alternating; a leading % or two
        // adjacent % markers yield empty strings, which the loop skips.
        final String[] fragments = context.getString(resid).split("%");

        final SpannableStringBuilder builder = new SpannableStringBuilder();
        for (final String item : fragments) {
            if (!("".equals(item))) {
                // Every non-empty fragment loses its first character, so plain text between
                // markers must also start with a character that is dropped; only 'b' and 'l'
                // attach a span.
                final char prefix = item.charAt(0);
                String text = item.substring(1);

                Object useSpan = null;
                switch (prefix) {
                    case 'b':
                        useSpan = new BulletSpan(15);
                        text = text + "\n";
                        break;
                    case 'l':
                        final String link = text.substring(0, text.indexOf("#"));
                        text = text.substring(text.indexOf("#") + 1);
                        useSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View textView) {
                                // The click starts an activity from the context passed to
                                // parseRichText, so that context is held by the span for as long
                                // as the text lives.
                                context.startActivity(
                                        new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                            }
                        };
                        break;
                }
                // With no matching prefix the span is null and the text is appended unstyled.
                builder.append(text, useSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }


    /**
     * Base method setting up Arguments.
     *
     * @param title title resource
     * @return The builder
     */
    protected static Bundle buildArgs(final int title) {
        final Bundle args = new Bundle();
        args.putInt(KEY_TITLE, title);
        return args;
    }

    /**
     * Retaining the instance keeps mView, mData and the listener fields alive across rotation,
     * since none of them are stored in the arguments bundle.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // keep the fragment instance across configuration changes
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // A retained dialog's dismiss message still points at the old window; clearing it here
        // keeps the dialog from being dismissed when the view is torn down on a configuration
        // change.
        if ((getDialog() != null) && getRetainInstance()) {
            // clear the dismiss message of the retained dialog
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    /**
     * A general dialog.
     * <p>
     * You configure this dialog with {@link #newInstance(int, String, int)} to get an instance of
     * this class
     */
    public static class TextDialog extends ViewDialog {
        private static final String KEY_TEXT = "KEY_TEXT";


        /**
         * Get a new text dialog instance.
         *
         * @param title  title resource
         * @param text   the text can either contain HTML in which case "Html.fromHtml" is invoked
         *               on it or it is used "as is".
         * @param cancel resource
         * @return new instance
         */
        public static TextDialog newInstance(final int title, final String text,
                                             final int cancel) {
            // An ok resource of 0 means no positive button is added, so this dialog only offers
            // the close button.
            final Bundle args = buildArgs(title, 0, cancel);
            args.putString(KEY_TEXT, text);

            final TextDialog dlg = new TextDialog();
            dlg.setArguments(args);
            return dlg;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final View view = View.inflate(getActivity(), R.layout.retaineddialog_text_dialog, null);

            final String text = getArguments().getString(KEY_TEXT);
            // Any '<' anywhere in the text makes it go through Html.fromHtml, so plain text with a
            // less-than sign is rendered as HTML too.
            final boolean isHtml = text.contains("<");
            final boolean hasLink = isHtml && text.contains("<a");

            final TextView textView = view.findViewById(R.id.textdialog_text);

            if (!isHtml) {
                textView.setText(text);
            } else {
                textView.setText(Html.fromHtml(text));
                if (hasLink) {

                    // makes links active
                    textView.setMovementMethod(LinkMovementMethod.getInstance());

                    // makes the text view clickable
                    textView.setClickable(true);
                }
            }

            // The view must be set before the base onCreateDialog runs, because that call places
            // mView into the AlertDialog.
            setView(view);

            return super.onCreateDialog(savedInstanceState);
        }

    }


    /**
     * A ViewDialog allows to put a generic view into the dialog alongside with intent data and
     * configurable ok and cancel buttons.
     * <p>
     * You configure this dialog with {@link #newInstance(int)}, {@link #newInstance(int,
     * int)} or {@link #newInstance(int, int, int)} to get an instance of this class. You can set
     * the view via {@link #setView(View)}.
     */
    public static class ViewDialog extends RetainedDialog {
        private static final String KEY_OK    = "KEY_OK";
        private static final String KEY_CLOSE = "KEY_CLOSE";

        protected DialogCallback mListener;
        private DialogInterface.OnShowListener mOnShowListener;
        private View mView;
        private Object mData;

        public void registerListener(final DialogCallback callback) {
            mListener = callback;
        }

        /**
         * A resource of 0 is treated as unset and not stored, so later lookups see the key as
         * missing rather than holding 0.
         */
        protected static Bundle buildArgs(final int title, final int ok, final int cancel) {
            final Bundle args = buildArgs(title);

            if (ok != 0) {
                args.putInt(KEY_OK, ok);
            }

            if (cancel != 0) {
                args.putInt(KEY_CLOSE, cancel);
            }

            return args;
        }


        /**
         * Returns a non-configurable instance.
         *
         * @param title  title resource
         * @return dialog
         */
        public static ViewDialog newInstance(final int title) {
            return ViewDialog.newInstance(title, 0, 0);
        }


        /**
         * Returns a non-configurable instance.
         *
         * @param title  title resource
         * @param cancel resource
         * @return dialog
         */
        public static ViewDialog newInstance(final int title, final int cancel) {
            return ViewDialog.newInstance(title, 0, cancel);
        }


        public static ViewDialog newInstance(final int title, final int ok, final int cancel) {

            final ViewDialog dlg = new ViewDialog();
            dlg.setArguments(ViewDialog.buildArgs(title, ok, cancel));

            return dlg;
        }


        public void setView(final View view) {
            mView = view;
        }


        public void setData(final Object data) {
            mData = data;
        }


        /**
         * Sets the onShowListener that is used to build the dialog.
         *
         * @param listener listener
         */
        public void setOnShowListener(final DialogInterface.OnShowListener listener) {
            mOnShowListener = listener;
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {


            // getInt returns 0 for a missing key, which falls back to the default close label.
            int cancelLabel = getArguments().getInt(KEY_CLOSE);
            if (cancelLabel == 0) {
                cancelLabel = R.string.button_close;
            }

            // The listener is copied once here, so a listener registered after the dialog is built
            // is not used by its buttons.
            final DialogCallback listener = mListener;

            final AlertDialog.Builder dlg =
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle(getArguments().getInt(KEY_TITLE))
                            .setIcon(android.R.drawable.ic_menu_info_details)
                            .setView(mView)
                            .setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {

                                public void onClick(
                                        final DialogInterface dialog, final int which) {
                                    // Each handler dismisses first and then calls the callback, so
                                    // the callback runs with the dialog already closing.
                                    dismiss();
                                    if (listener != null) {
                                        listener.onCancelClose(mView, mData);
                                    }
                                }

                            });

            if (getArguments().containsKey(KEY_OK)) {
                dlg.setPositiveButton(getArguments().getInt(KEY_OK),
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    final DialogInterface dialog, final int which) {
                                dismiss();
                                if (listener != null) {
                                    listener.onOk(mView, mData);
                                }
                            }

                        });
            }

            final AlertDialog dialog = dlg.create();
            if (mOnShowListener != null) {
                dialog.setOnShowListener(mOnShowListener);
            }
            return dialog;
        }


        /**
         * Back or outside taps reach the fragment, which DialogFragment makes the dialog's only
         * cancel listener; without a listener they cancel the dialog without any callback.
         */
        @Override
        public void onCancel(final DialogInterface dialog) {
            super.onCancel(dialog);
            if (mListener != null) {
                dismiss();
                mListener.onCancelClose(mView, mData);
            }
        }


        /**
         * The retained mView is detached from its old parent so the next onCreateDialog can add it
         * to a new dialog; setView must have been called, or mView is null and this throws.
         */
        @Override
        public void onDestroyView() {
            ((ViewGroup) mView.getParent()).removeView(mView);
            super.onDestroyView();
        }


        /**
         * Callbacks are Serializable, though this class keeps them only in a field and never in
         * the bundle.
         */
        public interface DialogCallback extends Serializable {
            void onCancelClose(View view, Object data);

            void onOk(View view, Object data);
        }
    }
}
