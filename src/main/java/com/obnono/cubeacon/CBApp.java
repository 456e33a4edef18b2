/*
 * Singleton SDK state and static entry points for beacon ranging and monitoring. setup creates the
 * instance. setBeaconListener stores the activity's listener and calls scanBeacons, which loads
 * the known beacons from preferences (downloading them if there are none), indexes them and
 * installs ranging and monitoring listeners on Cubeacon. The ranging listener matches scan results
 * to known beacons by a uuid-major-minor key and reports proximity, the detected list,
 * nearest-beacon changes and range. The monitoring listener reports entries and exits.
 * startService checks BLE and Bluetooth, asking the user to enable Bluetooth if needed, before
 * connectService hands control to the Foreground listener.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBApp {

    /**
     * Null until setup runs; getInstance returns it unchecked, so any caller that dereferences it
     * needs setup first.
     */
    private static CBApp app = null;
    static Context context = null;
    /**
     * Built by CBAppLogic in the constructor; createService adds it to Foreground, destroyService
     * removes it, and connectService calls it directly.
     */
    static Foreground.Listener listener = null;
    final Cubeacon cubeacon;
    static CBConstant.BeaconListener beaconListener = null;
    /**
     * One region per known beacon, added by scanBeacons from its id, UUID, major and minor.
     */
    final ArrayList<CBRegion> regionMonitoring;
    final CBRegion regionRanging;
    /**
     * Nearest known beacon from ranging, or null when none has been seen since the last empty
     * scan.
     */
    private CBBeacon nearestBeacon = null;
    static ArrayList<CBBeacon> beacons=null;
    /**
     * Keyed by CBBeacon.toString(), but ranging looks beacons up with "uuid-major-minor" strings,
     * so a scanned beacon is found only when toString yields that same form.
     */
    public static HashMap<String, CBBeacon> beaconMaps;
    static HashMap<String, BeaconDetected> detectedBeacon; //detection state keyed by beacon id
    /**
     * Set from the context passed to setBeaconListener.
     */
    static Activity activity = null;

    private CBApp(Context ctx) {
        CBAppLogger.i("Cubeacon app initialization");
        context = ctx;
        listener = CBAppLogic.initBackgroundOrForegroundChecker(context);
        cubeacon = new Cubeacon(context);
        regionMonitoring = new ArrayList<>();
        regionRanging = new CBRegion("allRegionRanging", null, null, null);
    }

    final static CBApp getInstance() {
        return app;
    }

    //get default context. maybe null. need sdk initialization
    public static Context getAppContext(){
        if(app == null)
            return null;
        else
            return context;
    }

    /**
     * Each call builds a new instance with a new Cubeacon and replaces the previous one.
     */
    public static synchronized void setup(Context context) {
        app = new CBApp(context);
    }


    public static void enableDebugLogging() {
        CBAppLogger.enableDebugLogging(true);
    }

    public static String getSDKVersion() {
        return "1.3.2";
    }

    public static void refreshBeaconInBackground(Context ctx, CBConstant.RefreshCallback callback) {
        CBApp.refreshBeaconInBackground(callback);
    }

    /**
     * Runs the refresh task, which reports to callback when done; scanBeacons treats a null
     * exception as success.
     */
    static void refreshBeaconInBackground(CBConstant.RefreshCallback callback) {
        CBRefreshBeacons refreshBeacons = new CBRefreshBeacons(callback);
        refreshBeacons.execute();
    }

    /**
     * Set beacon listener when activity OnCreate() to get info both in foreground or background
     */
    static void setBeaconListener(Context ctx, CBConstant.BeaconListener listener) {
        // ctx must be an Activity; any other Context fails this cast with ClassCastException.
        activity = (Activity) ctx;
        CBApp.beaconListener = Preconditions.checkNotNull(listener, "Beacon listener cannot be null");
        CBAppLogger.i("Set beacon listener");
        // Scanning starts only once a listener is set, since the ranging and monitoring callbacks
        // call beaconListener without null checks.
        if(CBApp.beaconListener != null) {
            scanBeacons();
        }
    }

    /**
     * Scan beacon from prefs
     */
    static void scanBeacons() {
        ArrayList<String> listBeacons = CBPreferenceManager.getBeaconList();
        // beacons, beaconMaps and detectedBeacon are rebuilt from scratch on each call, so state
        // from an earlier scan is dropped.
        beacons = new ArrayList<>();
        beaconMaps = new HashMap<>();
        detectedBeacon = new HashMap<>();
        for(String json : listBeacons) {
            CBAppLogger.d("List of beacon: " + json);
            // An entry that fails JSON parsing is logged and skipped, and the remaining entries
            // still load.
            try {
                JSONObject beacon = new JSONObject(json);
                CBBeacon cbBeacon = new CBBeacon(beacon);
                BeaconDetected obj = new BeaconDetected();
                beacons.add(cbBeacon);
                beaconMaps.put(cbBeacon.toString(), cbBeacon);
                detectedBeacon.put(cbBeacon.cbId, obj);
            } catch (JSONException e) {
                CBAppLogger.e(e.getMessage());
            }
        }

        // With no stored beacons a download starts. This call still goes on to install listeners
        // with empty maps, and a successful download runs scanBeacons again to reload.
        if(beacons.isEmpty()) {
            CBConstant.RefreshCallback callback = new CBConstant.RefreshCallback() {
                @Override
                public void onRefreshCompleted(Exception e) {
                    if(e == null)
                        CBApp.scanBeacons();
                    else {
                        CBAppLogger.e("Download data failed, error message: " + e.getMessage());
                    }
                }
            };
            refreshBeaconInBackground(callback);
        }

        for(CBBeacon beacon : beacons) {
            getInstance().regionMonitoring.add(new CBRegion(
                    beacon.getBeaconID(), beacon.getProximityUUID(), beacon.getMajor(), beacon.getMinor()));
        }
        rangingRegion();
        monitoringRegion();
    }

    /*
     * On ranging region, track the nearest beacon and its range
     */
    private static void rangingRegion() {
        CBAppLogger.d("Region ranging...");
        CBApp.getInstance().cubeacon.setForegroundScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);
        // Cubeacon calls this with each scan's results; a non-empty list is matched and reported,
        // while an empty one clears the nearest beacon.
        CBApp.getInstance().cubeacon.setRangingListener(new Cubeacon.RangingListener() {
            @Override
            public void onBeaconsDiscovered(CBRegion cbRegion, List<Beacon> beacons) {
                CBAppLogger.d("Beacon size: " + beacons.size());
                if(beacons.size() > 0) {
                    List<CBBeacon> detectedBeacons = new ArrayList<CBBeacon>();
                    for(Beacon beaconItem : beacons) {
                        String beaconDesc = String.format("%s-%d-%d", beaconItem.getProximityUUID(),
                                beaconItem.getMajor(), beaconItem.getMinor());
                        CBBeacon cb = beaconMaps.get(beaconDesc);
                        // Scan results not in beaconMaps are skipped: they get no proximity
                        // callback and are left out of detectedBeacons.
                        if(cb == null)
                            continue;
                        CBAppLogger.d("Added beacon : " + beaconDesc);
                        // Attaches the raw scan result so distance and range can later be computed
                        // from the CBBeacon.
                        cb.clBeacon = beaconItem;
                        detectedBeacons.add(cb);
                        // Proximity zone by distance: under 0.5 m, up to 3 m, beyond.
                        double distance = Utility.computeAccuracy(beaconItem);
                        // Boundaries fall to the nearer zone: 0.49 m gives onImmediate, exactly
                        // 0.5 m or 3.0 m gives onNear, and 3.01 m gives onFar.
                        if (distance < 0.5) beaconListener.onImmediate(cb);
                        else if (distance <= 3.0) beaconListener.onNear(cb);
                        else beaconListener.onFar(cb);
                    }

                    //callback to all detected beacon
                    beaconListener.onRanging(detectedBeacons);
                    // The first scan result is taken as the nearest: Cubeacon hands them nearest
                    // first.
                    Beacon firstBeacon = beacons.get(0);


                    // The nearest beacon is judged on the raw first result only. If that beacon is
                    // unknown, the callback returns with no nearest or range update, even when
                    // later results matched.
                    String firstBeaconDesc = String.format("%s-%d-%d", firstBeacon.getProximityUUID(),
                            firstBeacon.getMajor(), firstBeacon.getMinor());
                    CBBeacon currentBeacon = beaconMaps.get(firstBeaconDesc);
                    if(currentBeacon == null)
                        return;


                    // An RSSI of 0 gives no usable distance, so range is reported as null and the
                    // nearest beacon is left as it was.
                    if(firstBeacon.getRssi() == 0) {
                        beaconListener.onUpdateRange(null);
                    }
                    else {
                        currentBeacon.clBeacon = firstBeacon;
                        // No earlier nearest beacon (first scan, or first scan after an empty one)
                        // is reported as a change from null.
                        if(getInstance().nearestBeacon == null) {
                            beaconListener.onChange(null, currentBeacon); //no previous nearest beacon
                            beaconListener.onUpdateRange(Utility.computeAccuracy(currentBeacon.getClBeacon()));
                            getInstance().nearestBeacon = currentBeacon;
                            String log = String.format("old:NaN, current:%s, path:none->%s, agent:%s",
                                    currentBeacon.getBeaconID(),
                                    currentBeacon.getName(),
                                    "Android");
                            CBAppLogger.d(log);
                        }
                        else {
                            //if same beacon, just send the range
                            if(firstBeacon.equals(CBApp.getInstance().nearestBeacon.getClBeacon())) {
                                // Same nearest beacon as before: only the new range is sent, with
                                // no onChange.
                                beaconListener.onUpdateRange(
                                        Utility.computeAccuracy(currentBeacon.getClBeacon()));
                            }
                            else {
                                // A different beacon became nearest: listeners get onChange(old,
                                // new) and the new range before nearestBeacon moves to it.
                                CBBeacon oldBeacon = getInstance().nearestBeacon;
                                if (oldBeacon != null && currentBeacon != null) {
                                    CBAppLogger.d("On change nearest beacon");
                                    beaconListener.onChange(oldBeacon, currentBeacon);
                                    beaconListener.onUpdateRange(Utility.computeAccuracy(currentBeacon.getClBeacon()));

                                    getInstance().nearestBeacon = currentBeacon;
                                    String log = String.format("old:%s, current:%s, path:%s->%s, agent:%s",
                                            oldBeacon.getBeaconID(),
                                            currentBeacon.getBeaconID(),
                                            oldBeacon.getName(),
                                            currentBeacon.getName(),
                                            "Android");
                                    CBAppLogger.d(log);
                                }
                            }
                        }
                    }
                }
                else {
                    // Empty scan: listeners get an empty list and onEmpty, and range becomes null.
                    // The nearest beacon is cleared, so the next non-empty scan reports
                    // onChange(null, ...).
                    beaconListener.onRanging(new ArrayList<CBBeacon>());
                    beaconListener.onEmpty();
                    emptyNearestBeacon();
                    beaconListener.onUpdateRange(null);
                }

            }
        });
    }

    /*
     * On monitoring region
     */
    private static void monitoringRegion() {
        CBAppLogger.d("Region monitoring...");
        CBApp.getInstance().cubeacon.setBackgroundScanPeriod(TimeUnit.SECONDS.toMillis(1), 0);
        CBApp.getInstance().cubeacon.setMonitoringListener(new Cubeacon.MonitoringListener() {
            @Override
            public void onEnteredRegion(CBBeacon beacon) {
                // Region callbacks with a null beacon are ignored.
                if(beacon != null) {
                    beaconListener.onEnter(beacon);
                    CBAppLogger.d("Beacon " + beacon.getBeaconID() + " entered region");
                }
            }

            @Override
            public void onExitedRegion(CBBeacon beacon, long dwelledTime) {
                if(beacon != null) {

                    // Integer division by 1000 truncates, so 4999 becomes 4 and 999 becomes 0.
                    beaconListener.onExit(beacon, dwelledTime / 1000);
                    CBAppLogger.d("Beacon " + beacon.getBeaconID() + " exited region, interval time: " + dwelledTime + " seconds");
                }
            }
        });
    }

    /**
     * Setup service
     */
    private static void connectService() {
        // Calls the listener for the current app state; when Foreground reports neither foreground
        // nor background, nothing happens.
        if (Foreground.isForeground()) {
            listener.onBecameForeground();
        }
        else if (Foreground.isBackground()) {
            listener.onBecameBackground();
        }
    }

    /**
     * Prepare the ranging and monitoring process
     */
    static void createService(Activity activity) {
        CBAppLogger.i("Preparing for ranging and monitoring service");
        // Registers listener so Foreground state changes reach it; destroyService removes it
        // again.
        Foreground.get().addListener(listener);
    }

    /**
     * Start cubeacon service
     */
    static void startService(final Activity activity) {
        // Without BLE a toast is shown and the service is not connected.
        if(!getInstance().cubeacon.hasBluetoothLE()) {
            Toast.makeText(activity, "Your device does not have Bluetooth Low Energy", Toast.LENGTH_LONG).show();
        }
        else {
            if(!CBApp.getInstance().cubeacon.isBluetoothEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Connecting waits for the user's answer, which arrives in onActivityResult under
                // this request code; both places must use 3649.
                activity.startActivityForResult(enableBtIntent, 3649);
            }
            else {
                CBApp.connectService();
            }
            CBAppLogger.i("Cubeacon service started");
        }
    }

    /**
     * Exit SDK and destroy service
     */
    public static void exitSDK(Activity activity) {
        // The service is torn down before the activity finishes.
        CBApp.destroyService(activity);
        activity.finish();
    }

    /**
     * Destroy service
     */
    static void destroyService(Activity activity) {
        CBAppLogger.i("Destroy ranging and monitoring service");
        // Disconnects Cubeacon, then stops Foreground state changes from reaching listener.
        CBApp.getInstance().cubeacon.disconnect();
        Foreground.get().removeListener(listener);
        // Clears the stored beacon list, so a later scanBeacons downloads it again.
        CBPreferenceManager.setBeaconList(new ArrayList<String>());
    }

    /**
     * Activity result from bluetooth enablement
     */
    static void onActivityResult(int requestCode, int resultCode, Intent data) {
        CBAppLogger.i("onActivityResult");
        // Only the Bluetooth enable request sent by startService is handled; other request codes
        // are ignored.
        if (requestCode == 3649) {
            if (resultCode == Activity.RESULT_OK) {
                CBApp.connectService();
            }
            else {
                // Uses the context stored by setup, since no activity is passed here.
                Toast.makeText(context, "Bluetooth not enabled", Toast.LENGTH_LONG).show();
            }
        }
    }

    static void emptyNearestBeacon() {
        // app is checked first, so calling this before setup does nothing instead of failing.
        if(app != null)
            getInstance().nearestBeacon = null;
    }
}
