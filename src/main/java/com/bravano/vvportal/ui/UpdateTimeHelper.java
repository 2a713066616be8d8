package com.bravano.vvportal.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

/** Each project's last update time, as the data answers give it. */
public class UpdateTimeHelper {

    private static SharedPreferences prefs() {
        // Keys are the project ids as text, e.g. project 12 is stored under "12".
        return VVPApplication.app.getSharedPreferences("update_time", Context.MODE_PRIVATE);
    }

    /** 0 before any data answer. */
    public static long getUpdateTime(int projectId) {
        return prefs().getLong(String.valueOf(projectId), 0L);
    }

    public static void setUpdateTime(int projectId, long updateTime) {
        // apply writes to disk in the background, but a read right after it already sees the new
        // value.
        prefs().edit().putLong(String.valueOf(projectId), updateTime).apply();
    }
}
