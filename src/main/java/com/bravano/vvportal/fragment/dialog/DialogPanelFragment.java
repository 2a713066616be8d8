package com.bravano.vvportal.fragment.dialog;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Tourism.aNKsMR4.R;

/**
 * A panel shown inside the screen's dialog container: a text, an optional input and an OK button
 * that hands on the input and closes the panel (as Back does).
 */
public abstract class DialogPanelFragment extends Fragment {

    /** The text the panel shows. */
    protected abstract CharSequence getText();

    /** The input field's type; 0 shows no field. */
    protected int getInputType() {
        return 0;
    }

    /**
     * Gets the field's text, which is empty when no field is shown, before the panel is popped.
     */
    protected abstract void onConfirm(String input);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialog_panel, container, false);
        ((TextView) root.findViewById(R.id.tv_panel_text)).setText(getText());
        final EditText input = root.findViewById(R.id.et_panel_input);
        input.setVisibility(getInputType() == 0 ? View.GONE : View.VISIBLE);
        input.setInputType(getInputType());
        root.findViewById(R.id.btn_panel_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm(input.getText().toString());
                // Pops the most recent back-stack entry, which is this panel only if it was added
                // with addToBackStack and nothing was added after it.
                getFragmentManager().popBackStack();
            }
        });
        return root;
    }
}
