/*
 * Gathers the event and campaign enums and the callback interfaces through which the beacon layer
 * hands out its results.
 */
package com.obnono.cubeacon;

import java.util.List;

/**
 * Types shared by the beacon layer and its callers.
 */
public final class CBConstant {

    /**
     * Monitoring holds a stored beacon at ENTER while it is being seen and moves it to EXIT once
     * it has gone unseen long enough.
     */
    public enum CBEventType {ENTER, EXIT}

    /**
     * IMAGE is the only campaign type.
     */
    public enum CBCampaignType {IMAGE}

    /**
     * What a CBActivity hears: ranging, nearest beacon and proximity zones in the foreground,
     * enter and exit (dwelledTime in seconds) in both foreground and background.
     */
    public interface BeaconListener {
        void onExit(CBBeacon beacon, long dwelledTime);
        void onEnter(CBBeacon beacon);
        void onChange(CBBeacon oldBeacon, CBBeacon newBeacon);
        void onEmpty();
        void onUpdateRange(Double range);
        void onImmediate(CBBeacon beacon);
        void onNear(CBBeacon beacon);
        void onFar(CBBeacon beacon);
        void onRanging(List<CBBeacon> beacons);
    }

    /**
     * Called on the main thread once the stored beacons are refreshed; e is null on success.
     */
    public interface RefreshCallback {
        void onRefreshCompleted(Exception e);
    }
}
