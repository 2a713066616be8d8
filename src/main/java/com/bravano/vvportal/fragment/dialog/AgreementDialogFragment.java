/*
 * Supplies the shared panel with the agreement text from resources. When the panel's OK button is
 * pressed, it tells the registered listener that the user agreed. The base class's back-stack pop
 * then closes the panel.
 */
package com.bravano.vvportal.fragment.dialog;

import android.os.Bundle;

import com.Tourism.aNKsMR4.R;

/** The panel that shows the user agreement to agree to. */
public class AgreementDialogFragment extends DialogPanelFragment {

    public interface AgreementDialogListener {
        void onAgree();
    }

    private AgreementDialogListener listener;

    public static AgreementDialogFragment newInstance() {
        AgreementDialogFragment fragment = new AgreementDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void setListener(AgreementDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected CharSequence getText() {
        return getString(R.string.panel_agreement);
    }

    @Override
    protected void onConfirm(String input) {
        // With no listener set, OK still closes the panel but the agreement goes unreported.
        if (listener != null) {
            listener.onAgree();
        }
    }
}
