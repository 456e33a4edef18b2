/*
 * Turns the SDK's BeaconListener events into overridable hooks for an activity. onCreate registers
 * the service with Foreground tracking and installs a listener that forwards each event to the
 * matching hook. Installing it also loads the known beacons and starts ranging and monitoring.
 * onResume checks Bluetooth and connects, onActivityResult passes the Bluetooth enable result
 * back, and onDestroy tears the service down unless Cubeacon reports a connection. CBApp.setup
 * must have run first, because these calls reach CBApp.getInstance().
 */
package com.obnono.cubeacon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

/**
 * Base activity that receives beacon ranging and monitoring callbacks.
 * */
public abstract class CBActivity extends AppCompatActivity {

    //Proximity callbacks
    protected void onImmediateBeacon(CBBeacon beacon) { }
    /**
     * Chosen per known beacon in every ranging result from its estimated distance: a beacon at 2 m
     * calls onNearBeacon, one at 0.4 m calls onImmediateBeacon.
     */
    protected void onNearBeacon(CBBeacon beacon) { }
    protected void onFarBeacon(CBBeacon beacon) {}

    //Region and nearest beacon callbacks
    protected void onExitedBeacon(CBBeacon beacon, long dwelledTime) { }
    /**
     * Entry and exit come from region monitoring; the exit hook's dwelledTime is the monitoring
     * value already divided by 1000.
     */
    protected void onEnteredBeacon(CBBeacon beacon) { }
    protected void onNearestBeaconChanged(CBBeacon oldBeacon, CBBeacon newBeacon) { }

    //No beacon detected
    protected void onEmptyBeacon() { }

    /**
     * Receives null when no range is known, either because the first scan result has RSSI 0 or
     * because no beacon was found.
     */
    protected void onNearestBeaconRange(Double range) { }
    protected void onRangingBeacon(List<CBBeacon> beacons) { }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CBApp.createService(this);
        super.onCreate(savedInstanceState);

        CBAppLogger.v("Cubeacon service created");
        CBApp.setBeaconListener(this, new CBConstant.BeaconListener() {
            @Override
            public void onExit(CBBeacon beacon, long dwelledTime) {
                CBActivity.this.onExitedBeacon(beacon, dwelledTime);
            }

            @Override
            public void onEnter(CBBeacon beacon) {
                CBActivity.this.onEnteredBeacon(beacon);
            }

            @Override
            public void onChange(CBBeacon oldBeacon, CBBeacon newBeacon) {
                CBActivity.this.onNearestBeaconChanged(oldBeacon, newBeacon);
            }

            @Override
            public void onEmpty() {
                CBActivity.this.onEmptyBeacon();
            }

            @Override
            public void onUpdateRange(Double range) {
                CBActivity.this.onNearestBeaconRange(range);
            }

            @Override
            public void onImmediate(CBBeacon beacon) {
                CBActivity.this.onImmediateBeacon(beacon);
            }

            @Override
            public void onNear(CBBeacon beacon) {
                CBActivity.this.onNearBeacon(beacon);
            }

            @Override
            public void onFar(CBBeacon beacon) {
                CBActivity.this.onFarBeacon(beacon);
            }

            @Override
            public void onRanging(List<CBBeacon> beacons) {
                CBActivity.this.onRangingBeacon(beacons);
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CBApp.startService(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CBApp.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The service is destroyed only when Cubeacon reports it is not connected.
        if(!CBApp.getInstance().cubeacon.isConnectedToService())
            CBApp.destroyService(this);
    }


}
