/*
 * Static helpers for a context's string resource, the device model name, and a fixed English
 * fallback artist name.
 */
package com.landerex.download;

import android.content.Context;
import android.os.Build;

public class Utils {
    public static String getString(Context context, int id) {
        return context.getString(id);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getUnknownArtist() {
        return "Unknown artist";
    }
}
