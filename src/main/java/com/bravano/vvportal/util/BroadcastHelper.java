package com.bravano.vvportal.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bravano.vvportal.VVPApplication;

/** Broadcasts that stay inside the app; receivers get them on the main thread. */
public class BroadcastHelper {

    public static void sendLocalBroadcast(Intent intent) {
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(VVPApplication.app.getPackageName());
        VVPApplication.app.sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of the receiver.
        VVPApplication.app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        // Throws IllegalArgumentException for a receiver that is not registered.
        VVPApplication.app.unregisterReceiver(receiver);
    }

    /** Tells that a book's download failed. */
    public static void sendDownloadError(int bookId) {
        // Receivers read the book id from the extra KEY_BOOK_ID.
        sendLocalBroadcast(new Intent("download_error").putExtra("KEY_BOOK_ID", bookId));
    }
}
