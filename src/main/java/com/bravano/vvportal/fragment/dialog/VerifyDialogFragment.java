/*
 * Shows a panel that asks for a verification code on a number keyboard and hands the typed code,
 * with the dialog type it was created with, to a registered listener. onConfirm reads dialogType
 * back from the arguments, so the fragment must be built through newInstance.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;
import android.text.InputType;

import com.Tourism.aNKsMR4.R;

/** The panel that asks for a verification code. */
public class VerifyDialogFragment extends DialogPanelFragment {

    public interface VerifyDialogListener {
        void onVerifyCode(int dialogType, String code);
    }

    /**
     * Null until setListener is called; a confirm made before then drops the typed code.
     */
    private VerifyDialogListener listener;

    public static VerifyDialogFragment newInstance(int dialogType, boolean needAnim) {
        Bundle args = new Bundle();
        args.putInt("dialogType", dialogType);
        args.putBoolean("needAnim", needAnim);
        VerifyDialogFragment fragment = new VerifyDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(VerifyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getText() {
        return getString(R.string.panel_verify);
    }

    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    protected void onConfirm(String input) {
        if (listener != null) {
            listener.onVerifyCode(getArguments().getInt("dialogType"), input);
        }
    }
}
