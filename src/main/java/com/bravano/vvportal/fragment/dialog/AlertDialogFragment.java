/*
 * Builds a platform alert dialog whose settings all live in the fragment's argument bundle. The
 * factory methods, setInput and setHasCancel write to that bundle, and onCreateDialog reads it
 * back when the dialog is built. Every button goes to one shared click handler that reports the
 * caller's tag, the pressed button and the field text. setInput and setHasCancel must run after
 * newInstance, since they add to the bundle it creates. They must also run before the dialog is
 * shown, since onCreateDialog reads the bundle then.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** An alert window: title, detail, up to three buttons and an optional input field. */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogListener {
        /** which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; input is null without a field. */
        void onAlertDialogClick(String tag, int which, String input);
    }

    private AlertDialogListener listener;

    public static AlertDialogFragment newInstance(String tag, String title, String detail, String okText, String cancelText,
                                                  boolean cancelable, boolean canceledOnTouchOutside) {
        // The short form passes null for otherText, so no neutral button appears.
        return newInstance(tag, title, detail, okText, cancelText, null, cancelable, canceledOnTouchOutside);
    }

    public static AlertDialogFragment newInstance(String tag, String title, String detail, String okText, String cancelText,
                                                  String otherText, boolean cancelable, boolean canceledOnTouchOutside) {
        Bundle args = new Bundle();
        args.putString("tag", tag);
        args.putString("title", title);
        args.putString("detail", detail);
        args.putString("okText", okText);
        args.putString("cancelText", cancelText);
        args.putString("otherText", otherText);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("canceledOnTouchOutside", canceledOnTouchOutside);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(AlertDialogListener listener) {
        this.listener = listener;
    }

    /** Shows an input field with that text, prefix, input type and hint. */
    public void setInput(String value, String prefix, int inputType, String hint) {
        // Writes into the bundle that newInstance attached; hasInput is the flag onCreateDialog
        // checks before it reads the other input keys.
        getArguments().putBoolean("hasInput", true);
        getArguments().putString("value", value);
        getArguments().putString("prefix", prefix);
        getArguments().putInt("inputType", inputType);
        getArguments().putString("hint", hint);
    }

    /** Shows a cancel button even without a cancel text. */
    public void setHasCancel(boolean hasCancel) {
        getArguments().putBoolean("hasCancel", hasCancel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Back handling is set on the fragment here, while closing on an outside touch is set on
        // the built dialog below.
        setCancelable(args.getBoolean("cancelable"));
        EditText input = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("detail"));
        // A missing key reads as false, so without setInput no field is added.
        if (args.getBoolean("hasInput")) {
            LinearLayout row = new LinearLayout(getActivity());
            TextView prefix = new TextView(getActivity());
            prefix.setText(args.getString("prefix"));
            input = new EditText(getActivity());
            input.setInputType(args.getInt("inputType"));
            input.setText(args.getString("value"));
            input.setHint(args.getString("hint"));
            row.addView(prefix);
            // Width 0 with weight 1 lets the field take all the width the prefix label leaves; a
            // short prefix keeps its own width and the field stretches over the rest.
            row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            builder.setView(row);
        }
        // The anonymous handler needs an effectively final reference; field stays null when no
        // input was requested, which the handler passes on as a null input.
        final EditText field = input;
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onAlertDialogClick(args.getString("tag"), which, field == null ? null : field.getText().toString());
                }
            }
        };
        builder.setPositiveButton(args.getString("okText"), click);
        String cancelText = args.getString("cancelText");
        // A negative button appears when cancelText is given or hasCancel was set; with only the
        // flag, the platform's own Cancel string labels it.
        if (cancelText != null || args.getBoolean("hasCancel")) {
            builder.setNegativeButton(cancelText != null ? cancelText : getString(android.R.string.cancel), click);
        }
        if (args.getString("otherText") != null) {
            builder.setNeutralButton(args.getString("otherText"), click);
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(args.getBoolean("canceledOnTouchOutside"));
        return dialog;
    }
}
