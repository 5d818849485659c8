// Stand-in for SafeDK's Logger (the SafeDK ad-monitoring SDK): writes debug messages to logcat.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "SafeDK";

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
