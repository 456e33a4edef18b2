/*
 * Stores the beacon list as a JSON array of JSON strings under one key and reads it back;
 * CBApp.context must be set before either call.
 */
package com.obnono.cubeacon;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Keeps the stored beacons, each as its JSON, in the app's SharedPreferences.
 */
final class CBPreferenceManager {
    private static final String PREFS = "cubeacon";
    private static final String KEY_BEACONS = "beacons";

    private static SharedPreferences prefs() {
        return CBApp.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static ArrayList<String> getBeaconList() {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so a first run gets an empty list.
            JSONArray array = new JSONArray(prefs().getString(KEY_BEACONS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // Unreadable text is logged and the entries read so far are returned, so callers never
            // see the exception.
            CBAppLogger.e("Stored beacons unreadable: " + e.getMessage());
        }
        return list;
    }

    static void setBeaconList(ArrayList<String> beacons) {
        prefs().edit().putString(KEY_BEACONS, new JSONArray(beacons).toString()).apply();
    }
}
