package com.calvatia.ringing.flashlight.util;

import android.util.Log;

/**
 * Verbose logging under one tag for the flash code.
 */
public final class Logcat {

    private static final String TAG = "Flashlight";

    private Logcat() {
    }

    public static void v(String message) {
        Log.v(TAG, message);
    }
}
