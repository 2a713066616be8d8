/*
 * Shows the login layout from onCreateView inside a dialog fragment. When the login button is
 * pressed, it hands the typed account and password to the listener and then closes itself.
 */
package com.bravano.vvportal.fragment.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.Tourism.aNKsMR4.R;

/** The login window: account, password and a login button. */
public class LoginDialogFragment extends DialogFragment {

    public interface LoginDialogListener {
        void onLogin(String account, String password);
    }

    private LoginDialogListener listener;

    public static LoginDialogFragment newInstance(boolean backStack, boolean immediately) {
        Bundle args = new Bundle();
        args.putBoolean("backStack", backStack);
        args.putBoolean("immediately", immediately);
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(LoginDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_login, container, false);
        final EditText account = root.findViewById(R.id.et_login_account);
        final EditText password = root.findViewById(R.id.et_login_password);
        root.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the entries are dropped, yet the dialog still closes.
                if (listener != null) {
                    listener.onLogin(account.getText().toString(), password.getText().toString());
                }
                // dismiss runs after the listener call, so the listener reads the text before the
                // fragment is removed.
                dismiss();
            }
        });
        return root;
    }
}
