/*
 * Shows one option's text in the shared panel and, on OK, reports the integer tag it was created
 * with, so one listener can tell several options apart by their tags.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;

/** The panel that offers one option, shown by its text. */
public class OptionDialogFragment extends DialogPanelFragment {

    public interface OptionDialogListener {
        void onOptionChosen(int tagValue);
    }

    private OptionDialogListener listener;

    public static OptionDialogFragment newInstance(String optionText, int tagValue, boolean needAnim) {
        Bundle args = new Bundle();
        args.putString("optionText", optionText);
        args.putInt("tagValue", tagValue);
        args.putBoolean("needAnim", needAnim);
        OptionDialogFragment fragment = new OptionDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OptionDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getText() {
        return getArguments().getString("optionText");
    }

    @Override
    protected void onConfirm(String input) {
        if (listener != null) {
            // The tag is read back from the arguments at click time, e.g. an option created with
            // tagValue 3 reports 3.
            listener.onOptionChosen(getArguments().getInt("tagValue"));
        }
    }
}
