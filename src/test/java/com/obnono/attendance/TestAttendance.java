/*
 * Runs as each test's application and prepares it before Attendance's own onCreate.
 */
package com.obnono.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.parse.Parse;

/**
 * Robolectric starts this in place of Attendance ("Test" + the application's name). It does what
 * Android does before an app starts and Robolectric does not: grants the manifest's permissions,
 * and starts with no Parse state left over from the last test's application.
 */
public class TestAttendance extends Attendance {

    @Override
    public void onCreate() {
        try {
            shadowOf(this).grantPermissions(getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
            // Parse.destroy is not public, so reflection reaches it; it runs before super.onCreate
            // so the app meets no earlier Parse state.
            java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (Exception e) {
            // Any failure stops the start instead of running tests on a half-prepared app.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
