/*
 * Asks for a phone number through the shared panel. The panel shows its input field because this
 * class returns a phone input type instead of 0. On OK, the entered text goes to the listener
 * together with the dialog type the panel was created with.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.text.InputType;

import com.Tourism.aNKsMR4.R;

/** The panel that asks for a phone number. */
public class PhoneDialogFragment extends DialogPanelFragment {

    public interface PhoneDialogListener {
        void onPhoneEntered(int dialogType, String phone);
    }

    private PhoneDialogListener listener;

    public static PhoneDialogFragment newInstance(int dialogType, boolean needAnim) {
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        args.putBoolean("needAnim", needAnim);
        PhoneDialogFragment fragment = new PhoneDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PhoneDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getText() {
        return getString(R.string.panel_phone);
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    protected void onConfirm(String input) {
        if (listener != null) {
            // The text is passed as typed, with no check; an empty field yields an empty string.
            listener.onPhoneEntered(getArguments().getInt("dialogType"), input);
        }
    }
}
