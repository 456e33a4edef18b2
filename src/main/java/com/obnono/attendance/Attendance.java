/*
 * Sets up process-wide state once, before any activity runs. It creates two concurrent maps that
 * the activities use to avoid fetching beacon notifications twice. It then starts the Kii, Parse
 * and Cubeacon SDKs, which later screens rely on being ready.
 */
package com.obnono.attendance;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.obnono.attendance.model.Notification;
import com.obnono.cubeacon.CBApp;
import com.kii.cloud.storage.Kii;
import com.parse.Parse;
import com.parse.ParseCrashReporting;

import java.util.concurrent.ConcurrentHashMap;

public class Attendance extends Application {
    /**
     * Cached notifications, keyed by strings from ParseCloud.getKeyMapToday. A present entry makes
     * MainActivity skip the fetch for that key.
     */
    public static ConcurrentHashMap<String, Notification> mapNotification;
    /**
     * In-flight flags per key: true while a notification request is pending, false once it has
     * returned.
     */
    public static ConcurrentHashMap<String, Boolean> mapNotificationStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        // ConcurrentHashMap mapNotification &
        // mapNotificationStatus while Data updating
        mapNotification = new ConcurrentHashMap<String, Notification>(14, 0.9f);
        // Initial capacity 14 with load factor 0.9, so a small table holds about a dozen keys
        // before it resizes.
        mapNotificationStatus = new ConcurrentHashMap<String, Boolean>(14, 0.9f);

        // REMOVE if you're not using Kii
        Kii.initialize(this, getString(R.string.kii_app_id),
                getString(R.string.kii_client_key), Kii.Site.SG);
        // initialize Crash Reporting
        ParseCrashReporting.enable(this);
        // initialize Parse
        Parse.initialize(this, getString(R.string.parse_app_id), getString(R.string.parse_client_key));
        // Debug logging is switched on before setup so that the SDK's own setup output is logged
        // too.
        CBApp.enableDebugLogging();
        CBApp.setup(this);
    }

    public static String getPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Whatever the telephony service reports; it may be null or empty when the SIM does not
        // expose a number.
        return telephonyManager.getLine1Number();
    }
}
