package com.bravano.vvportal.bean;

/** Handed in with an activation by a caller that wants its result told back to it. */
public class ActivateInfo {

    /**
     * Told the outcome of the activation it was handed in with.
     */
    public interface ResultListener {
        /** code is 1 on success, else the server's code (Integer.MIN_VALUE when no answer could be read). */
        void onActivateResult(boolean success, int code);
    }

    public final ResultListener listener;

    public ActivateInfo(ResultListener listener) {
        this.listener = listener;
    }
}
