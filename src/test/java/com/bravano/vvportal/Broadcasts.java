/*
 * Registers itself for the given intent actions and keeps each matching intent in arrival order.
 * next hands them out one at a time and pumps Robolectric's main looper while it waits, so queued
 * deliveries can run and reach onReceive.
 */
package com.bravano.vvportal;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bravano.vvportal.util.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;

/** Catches the app's broadcasts of the given actions, running the main looper while it waits. */
public class Broadcasts extends BroadcastReceiver {

    public final List<Intent> received = new ArrayList<>();

    public Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastHelper.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The next broadcast, waiting up to ten seconds for it. */
    public Intent next() throws InterruptedException {
        // Idling the main looper runs any pending deliveries, which is what fills received while
        // the test thread waits; the ten-second deadline makes the assert below fail instead of
        // hanging forever.
        long end = System.currentTimeMillis() + 10000;
        while (received.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertFalse("no broadcast came", received.isEmpty());
        // Removing the head keeps arrival order, so repeated calls walk the broadcasts in the
        // order they came.
        return received.remove(0);
    }
}
