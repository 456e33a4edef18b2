package com.obnono.cubeacon;

/**
 * Per-beacon detection state, keyed by cbId in CBApp.detectedBeacon. Starts with no event and
 * lastSeen 0.
 */
class BeaconDetected {
    CBConstant.CBEventType event = null;
    long lastSeen = 0;
}
