/*
 * Stores e-book reader display settings (brightness, font size, page colour and night mode) in the
 * private "epubSetting" SharedPreferences file through static getters and setters. Each setter
 * uses apply(), so the value can be read back at once but is written to disk asynchronously.
 * Getters return a fixed default while a key is unset.
 */
package com.bravano.vvportal.ui.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.VVPApplication;

public class EpubSettings {
    /**
     * This is resolved when the class first loads, so VVPApplication.app must already be set
     * by then.
     */
    private static SharedPreferences prefs = VVPApplication.app.getSharedPreferences("epubSetting", Context.MODE_PRIVATE);

    /**
     * Returns 68 until a brightness is saved; setBrightness stores any int without a range check.
     */
    public static int getBrightness() {
        return prefs.getInt("kEpubBrightness", 68);
    }

    public static void setBrightness(int brightness) {
        prefs.edit().putInt("kEpubBrightness", brightness).apply();
    }

    public static void setPageColor(String rgb) {
        prefs.edit().putString("kEpubPageColor", rgb).apply();
    }

    public static void setNightMode(boolean nightMode) {
        prefs.edit().putBoolean("kEpubNightMode", nightMode).apply();
    }

    /**
     * Returns 24 until a font size is saved.
     */
    public static int getFontSize() {
        return prefs.getInt("kEpubFontSize", 24);
    }

    public static void setFontSize(int fontSize) {
        prefs.edit().putInt("kEpubFontSize", fontSize).apply();
    }

    /**
     * Returns whatever string setPageColor stored, without validation, or "#f6f5f1" when unset.
     */
    public static String getPageColor() {
        return prefs.getString("kEpubPageColor", "#f6f5f1");
    }

    public static boolean isNightMode() {
        return prefs.getBoolean("kEpubNightMode", false);
    }
}
