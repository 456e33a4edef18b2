/*
 * Checks ParseCloud's date helpers and notification key against the clock, then drives its failing
 * paths: sendAttendance with no signed-in user or no beacon ID, and getNotification for a beacon
 * whose only notification is from yesterday. Each call reports through an Outcome, and the asserts
 * read its error; the query answers later, so that test waits on Outcome's done flag first.
 */
package com.obnono.attendance;

import static com.obnono.attendance.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obnono.attendance.cloud.ParseCloud;
import com.obnono.cubeacon.CBBeacon;
import com.obnono.cubeacon.CBConstant.CBEventType;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** What check in and out rest on: the day's notification key and bounds, and the failing paths. */
@RunWith(RobolectricTestRunner.class)
public class ParseCloudTest {

    /** Keeps the error that a call ends with. */
    private static class Outcome implements ParseCloud.Callback<Object> {
        /**
         * Whatever error onPostExecute received; null on success.
         */
        Exception error;
        /**
         * Set only in onPostExecute, so a test can wait on it for calls that answer later.
         */
        boolean done;

        @Override
        public void onPreExecute() {
        }

        @Override
        public void onPostExecute(Exception error, Object result) {
            this.error = error;
            done = true;
        }
    }

    @Test
    public void keyAndBoundsAreThoseOfTodayInUtc() {
        Date now = new Date();
        Date today = ParseCloud.getDateToday();
        Date until = ParseCloud.getDateAlmostTomorrow();
        // The start of today is not after now and the end is not before it, so the two bound the
        // current moment.
        assertTrue(!today.after(now) && !until.before(now));
        // A multiple of 86400000 ms, a whole day, puts the start at midnight UTC.
        assertEquals(0, today.getTime() % 86400000);
        // Integer division of the milliseconds: 86399 s puts the end in the day's last second,
        // short of tomorrow.
        assertEquals(86399, (until.getTime() - today.getTime()) / 1000);

        String key = ParseCloud.getKeyMapToday(CBEventType.ENTER, "g1");
        // The same day gives the same key, so a key can be found again later.
        assertEquals(key, ParseCloud.getKeyMapToday(CBEventType.ENTER, "g1"));
        assertTrue(key.endsWith("^ENTER^g1"));
        assertNotEquals(key, ParseCloud.getKeyMapToday(CBEventType.EXIT, "g1"));
    }

    @Test
    public void failsWithoutUserBeaconOrNotification() throws Exception {
        ParseUser.logOut();
        Outcome outcome = new Outcome();
        // The error is already set when the call returns, so no wait is needed.
        ParseCloud.sendAttendance(outcome, "g1", true);
        assertEquals("User ID == null", outcome.error.getMessage());
        // No user and an empty beacon ID give the beacon message, so the beacon ID is checked
        // before the user.
        ParseCloud.sendAttendance(outcome, "", true);
        assertEquals("Beacon ID == null", outcome.error.getMessage());

        // Only yesterday's notification: none for today.
        String groupId = Backend.createGroup("Yesterday", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 1, "#000000");
        // One millisecond before today's start, so the notification belongs to yesterday.
        Backend.createNotification(groupId, "ENTER", "http://localhost:1337/old.png", new Date(ParseCloud.getDateToday().getTime() - 1));
        Outcome notification = new Outcome();
        CBBeacon beacon = new CBBeacon(new JSONObject().put("cbId", groupId).put("name", "None")
                .put("proximityUUID", "e2c56db5-dffb-48d2-b060-d0f5a71096e0").put("major", 1).put("minor", 1).put("color", "#000000"));
        // The raw cast drops Outcome's type argument so it can be passed here.
        ParseCloud.getNotification((ParseCloud.Callback) notification, beacon, CBEventType.ENTER);
        await("the notification query", () -> notification.done);
        assertEquals("Result notification is empty!", notification.error.getMessage());
    }
}
