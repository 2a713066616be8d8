package com.bravano.vvportal.fragment.base;

import android.app.Fragment;
import android.content.Context;

/** A fragment that is handed its context when it is attached. */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Called after super.onAttach, so the fragment's own attach handling has already run.
        onContextAttached(context);
    }

    protected abstract void onContextAttached(Context context);
}
