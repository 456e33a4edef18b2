/*
 * Describes a beacon stored from the server, built from one JSON entry of the stored list, with
 * the same UUID-major-minor key that scan readings use so monitoring can tell when it is seen.
 */
package com.obnono.cubeacon;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A stored beacon, read from the JSON that CBRefreshBeacons keeps. clBeacon is its last scan
 * reading.
 */
public class CBBeacon {
    String cbId;
    String name;
    String proximityUUID;
    int major;
    int minor;
    int color;
    Beacon clBeacon;

    public CBBeacon() {
    }

    /**
     * A missing key, or a major or minor that is not a number, throws JSONException from the
     * getters.
     */
    public CBBeacon(JSONObject json) throws JSONException {
        cbId = json.getString("cbId");
        name = json.getString("name");
        // Scans give the UUID in lower case; the key of toString() must match theirs.
        proximityUUID = json.getString("proximityUUID").toLowerCase(Locale.US);
        major = json.getInt("major");
        minor = json.getInt("minor");
        try {
            color = Color.parseColor(json.getString("color"));
        } catch (IllegalArgumentException e) {
            // Turning a bad colour into JSONException leaves callers one exception type to handle
            // for a bad entry.
            throw new JSONException("Bad color of beacon " + cbId + ": " + e.getMessage());
        }
    }

    public String getBeaconID() {
        return cbId;
    }

    public String getName() {
        return name;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getColor() {
        return color;
    }

    /**
     * Null until something in this package assigns a reading.
     */
    public Beacon getClBeacon() {
        return clBeacon;
    }

    @Override
    public String toString() {
        return String.format("%s-%d-%d", proximityUUID, major, minor);
    }
}
