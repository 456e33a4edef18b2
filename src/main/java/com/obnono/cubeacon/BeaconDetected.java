package com.obnono.cubeacon;

/**
 * Per-beacon detection state, keyed by cbId in CBApp.detectedBeacon. Starts with no event,
 * lastSeen 0 and enteredAt 0.
 */
class BeaconDetected {
    CBConstant.CBEventType event = null;
    long lastSeen = 0;
    long enteredAt = 0;
}
