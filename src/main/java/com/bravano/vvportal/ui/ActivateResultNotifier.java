package com.bravano.vvportal.ui;

import android.os.Handler;
import android.os.Looper;

import com.bravano.vvportal.bean.ActivateInfo;

/** Tells an activation's result to the caller that handed in the ActivateInfo, on the main thread. */
public class ActivateResultNotifier {

    public static void notifySuccess(final ActivateInfo info, final boolean success) {
        // The listener runs later on the main thread, after this method has returned, and
        // info.listener must be set by then.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                info.listener.onActivateResult(success, 1);
            }
        });
    }

    public static void notifyFailure(final ActivateInfo info, final int code) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                info.listener.onActivateResult(false, code);
            }
        });
    }
}
