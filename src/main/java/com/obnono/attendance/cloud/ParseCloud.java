/*
 * Talks to Parse for two jobs: saving a beacon enter or exit as an Attendance row, and fetching
 * today's newest Notification for a beacon and event. Both report through Callback, calling
 * onPreExecute before any work and then onPostExecute once, with either an error or a result.
 * getNotification also caches the built Notification in Attendance.mapNotification under a key
 * from getKeyMapToday, which combines the date, the event and the beacon ID. The day window comes
 * from the two UTC helpers at the bottom.
 */
package com.obnono.attendance.cloud;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.obnono.attendance.Attendance;
import com.obnono.attendance.model.Notification;
import com.obnono.cubeacon.CBBeacon;
import com.obnono.cubeacon.CBConstant;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ParseCloud {

    /**
     * Parse class names. Notifications are linked to Group rows, whose objectId serves as the
     * beacon ID.
     */
    private static final String ATTENDANCE_CLASS = "Attendance";
    private static final String GROUP_CLASS = "Group";
    private static final String NOTIFICATION_CLASS = "Notification";

    public interface Callback<T> {

        void onPreExecute();

        void onPostExecute(Exception error, T result);

    }


    /**
     * The callback is a raw type and the result passed is always null, so callers can rely only on
     * the error argument.
     */
    public static void sendAttendance(
            @NonNull final Callback callback,
            @NonNull String beaconId, boolean isEnterState) {

        // A null callback throws before onPreExecute, because there is nowhere to report the
        // error.
        if (callback == null) {
            throw new NullPointerException("ParseCloud#Callback == null");
        }

        callback.onPreExecute();

        // A null or empty ID is reported through the callback instead of being thrown.
        if (TextUtils.isEmpty(beaconId)) {
            callback.onPostExecute(new NullPointerException("Beacon ID == null"), null);
        } else {

            // Without a logged-in Parse user nothing is saved and an error is reported.
            if (ParseUser.getCurrentUser() != null) {
                String userId = ParseUser.getCurrentUser().getObjectId();
                ParseObject attendance = new ParseObject(ATTENDANCE_CLASS);
                attendance.put("userId", userId);
                attendance.put("groupId", beaconId);
                attendance.put("isEnterState", isEnterState);
                // saveEventually can hold the save until the device is online, so this callback
                // may fire long after the call returns.
                attendance.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) {
                            callback.onPostExecute(e, null);
                        } else {
                            callback.onPostExecute(null, null);
                        }
                    }
                });

            } else {
                callback.onPostExecute(new Exception("User ID == null"), null);
            }

        }
    }

    public static void getNotification(
        @NonNull final Callback<ParseObject> callback,
        @NonNull final CBBeacon beacon, final CBConstant.CBEventType event) {
        // Read before the null check, so beacon must already be non-null.
        final String beaconId = beacon.getBeaconID();
        if (callback == null) {
            throw new NullPointerException("ParseCloud#Callback == null");
        }

        callback.onPreExecute();

        if (TextUtils.isEmpty(beaconId)) {
            callback.onPostExecute(new NullPointerException("Beacon ID == null"), null);
            return;
        }

        // Subquery for the Group whose objectId equals the beacon ID; whereMatchesQuery below
        // matches notifications whose groupId points at that row.
        ParseQuery<ParseObject> queryBeacon = ParseQuery.getQuery(GROUP_CLASS);

        queryBeacon.whereEqualTo("objectId", beaconId);

        // The window covers the current UTC day from 00:00:00.000 to 23:59:59, with both ends
        // inclusive.
        Date now = getDateToday();
        Date until = getDateAlmostTomorrow();

        Log.d("ParseCloud", "Now: " + now + ", until: " + until);

        ParseQuery<ParseObject> queryNotification = ParseQuery.getQuery(NOTIFICATION_CLASS);

        // With a descending timestamp sort and a limit of 1, only the latest of today's matching
        // notifications is returned.
        queryNotification.setLimit(1);
        queryNotification.whereGreaterThanOrEqualTo("timestamp", now);
        queryNotification.whereLessThanOrEqualTo("timestamp", until);
        // Events are stored and matched by enum constant name.
        queryNotification.whereEqualTo("event", event.name());
        queryNotification.whereMatchesQuery("groupId", queryBeacon);
        queryNotification.orderByDescending("timestamp");

        queryNotification.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> notificationList, ParseException e) {

                if (e != null) {
                    callback.onPostExecute(e, null);
                } else {
                    // An empty result is reported as an error, so a success always carries an
                    // object.
                    if (notificationList.size() > 0) {
                        ParseObject objNotif = notificationList.get(0);

                        Notification notification = new Notification(objNotif);
                        notification.setBeacon(beacon);

                        // A later fetch for the same date, event and beacon overwrites the cached
                        // entry.
                        String key = getKeyMapToday(event, beaconId);

                        Attendance.mapNotification.put(key, notification);

                        // The caller receives the raw ParseObject; the Notification wrapper with
                        // its beacon exists only in the map.
                        callback.onPostExecute(null, objNotif);

                    } else {
                        callback.onPostExecute(new Exception("Result notification is empty!"), null);
                    }
                }

            }
        });

    }

    /**
     * The key is the yyyyMMdd date, the event name and the beacon ID joined by '^', e.g. event E
     * and beacon b1 give "<date>^E^b1".
     */
    public static String getKeyMapToday(CBConstant.CBEventType event, String beaconId) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

        return sdf.format(getDateToday()) + "^" + event.name() + "^" + beaconId;
    }

    /**
     * Midnight at the start of the current UTC day, whatever the device's time zone.
     */
    public static Date getDateToday(){
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar now = Calendar.getInstance(timeZone); // Gets the current Calendar based on the timezone and locale.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);


        return now.getTime();
    }

    /**
     * 23:59:59 of the current UTC day, used as the inclusive upper bound of the notification
     * window.
     */
    public static Date getDateAlmostTomorrow(){
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar now = Calendar.getInstance(timeZone); // Gets the current Calendar based on the timezone and locale.
        now.set(Calendar.HOUR_OF_DAY, 23);
        now.set(Calendar.MINUTE, 59);
        now.set(Calendar.SECOND, 59);


        return now.getTime();
    }
}
