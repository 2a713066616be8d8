/*
 * Writes a throwable and its stack trace to Android's error log.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

public class ErrorLogger {

    public static void log(Throwable throwable) {
        Log.e("VVPortal", "error", throwable);
    }
}
