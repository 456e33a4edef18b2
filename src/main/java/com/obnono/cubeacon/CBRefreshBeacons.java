/*
 * Fetches every Group from Parse on a worker thread, turns each into the JSON that CBBeacon reads
 * with the Group's objectId as cbId, replaces the stored list, then reports the outcome on the
 * main thread.
 */
package com.obnono.cubeacon;

import android.os.AsyncTask;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Downloads the beacons, one in each Parse Group, stores their JSON and calls back on the main
 * thread.
 */
class CBRefreshBeacons extends AsyncTask<Void, Void, Exception> {
    private static final String[] FIELDS = {"name", "proximityUUID", "major", "minor", "color"};
    private final CBConstant.RefreshCallback callback;

    CBRefreshBeacons(CBConstant.RefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            ArrayList<String> beacons = new ArrayList<>();
            // find() blocks, which is why this runs in doInBackground.
            for (ParseObject group : ParseQuery.getQuery("Group").find()) {
                JSONObject json = new JSONObject().put("cbId", group.getObjectId());
                for (String field : FIELDS) {
                    json.put(field, group.get(field));
                }
                beacons.add(json.toString());
            }
            // The stored list is replaced only after every Group is converted; a failure leaves
            // the old list in place.
            CBPreferenceManager.setBeaconList(beacons);
            return null;
        } catch (ParseException | JSONException e) {
            // The exception is returned, not thrown, so onPostExecute can hand it to the callback.
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        CBAppLogger.i(e == null ? "Beacons refreshed" : "Refreshing beacons failed: " + e.getMessage());
        callback.onRefreshCompleted(e);
    }
}
