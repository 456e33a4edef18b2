/*
 * Writes the beacon layer's log lines under one tag; the debug flag is static and shared by every
 * caller, and info and error lines are written whatever it holds.
 */
package com.obnono.cubeacon;

import android.util.Log;

/**
 * The beacon layer's log; verbose and debug lines only once debug logging is on.
 */
final class CBAppLogger {
    private static final String TAG = "Cubeacon";
    private static boolean debug = false;

    static void enableDebugLogging(boolean enable) {
        debug = enable;
    }

    static void v(String message) {
        if (debug) Log.v(TAG, message);
    }

    static void d(String message) {
        if (debug) Log.d(TAG, message);
    }

    static void i(String message) {
        Log.i(TAG, message);
    }

    static void e(String message) {
        Log.e(TAG, message);
    }
}
