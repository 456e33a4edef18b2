/*
 * Stand-in for Parse crash reporting: Parse 1.15.8 no longer ships it and no registry serves it.
 * It only lets the app's start run; no crash is reported anywhere.
 */
package com.parse;

import android.content.Context;

public class ParseCrashReporting {

    /**
     * Its body is empty, unlike Parse's own enable, which switched crash reporting on.
     */
    public static void enable(Context context) {
    }
}
