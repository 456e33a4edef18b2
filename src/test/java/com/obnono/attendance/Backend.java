/*
 * Talks to the test parse-server over its REST API with the master key to create Groups and
 * Notifications and to query classes, and drives Robolectric's main looper while the tests wait
 * for the app. Every request goes through send, which returns the parsed JSON body or throws with
 * the server's error text.
 */
package com.obnono.attendance;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The tests' side of the parse-server of README: what an admin does with the master key, and
 * waiting for the app's background work to call back on the main looper.
 */
final class Backend {
    private static final String SERVER = "http://localhost:1337/parse/";
    private static final Random random = new Random();

    /** A phone number that no earlier run has signed up. */
    static String newNumber() {
        // The mask makes the random long non-negative, so the remainder is 0 to 899999999 and the
        // sum always has nine digits; with the leading 8 the number has ten.
        return "8" + (100000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000L);
    }

    static JSONObject request(String method, String path, JSONObject body) {
        try {
            return send(method, path, body);
        } catch (Exception e) {
            // Checked exceptions become unchecked, so test lambdas and setup code can call this
            // without throws clauses.
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject send(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "attendance");
        // The master key lets the tests read and write every class regardless of access rules.
        connection.setRequestProperty("X-Parse-Master-Key", "attendanceMasterKey");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        // Any status of 300 or above is a failure, and the body is then read from the error
        // stream, because getInputStream throws for error statuses.
        boolean ok = connection.getResponseCode() < 300;
        try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
            // The start-of-input delimiter makes next() return the whole body as one token.
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (!ok) throw new IllegalStateException(method + " " + path + ": " + text);
            return new JSONObject(text);
        }
    }

    /** A Group with the beacon in its room; returns its objectId. */
    static String createGroup(String name, String uuid, int major, int minor, String color) throws JSONException {
        return request("POST", "classes/Group", new JSONObject().put("name", name).put("proximityUUID", uuid)
                .put("major", major).put("minor", minor).put("color", color)).getString("objectId");
    }

    static void createNotification(String groupId, String event, String imageUrl, Date timestamp) throws JSONException {
        // Parse's REST API takes the group as a Pointer object and the timestamp as a Date object
        // holding an ISO-8601 UTC string.
        request("POST", "classes/Notification", new JSONObject()
                .put("groupId", new JSONObject().put("__type", "Pointer").put("className", "Group").put("objectId", groupId))
                .put("event", event).put("type", "IMAGE").put("data", imageUrl)
                .put("timestamp", new JSONObject().put("__type", "Date").put("iso", timestamp.toInstant().toString())));
    }

    static JSONArray find(String className, JSONObject where) throws JSONException {
        return request("GET", "classes/" + className + "?where=" + URLEncoder.encode(where.toString(), StandardCharsets.UTF_8), null)
                .getJSONArray("results");
    }

    /** Runs the main looper until done holds, for about 20 s at most (Robolectric's clock stands). */
    static void await(String what, BooleanSupplier done) {
        // idle runs only the tasks already due on the paused clock, and the sleep gives background
        // threads time to finish work that posts more. The condition is checked 1001 times before
        // failing, with about 1000 sleeps of 20 ms between checks.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (i == 1000) fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
