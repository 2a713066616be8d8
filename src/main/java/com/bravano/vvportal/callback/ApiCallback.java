package com.bravano.vvportal.callback;

/** The answer of an API call: its text, or a failure. */
public interface ApiCallback {

    void onSuccess(String response);

    /**
     * Called instead of onSuccess when the call fails.
     */
    void onFail();
}
