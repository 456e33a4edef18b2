/*
 * Estimates a beacon's distance from a single reading.
 */
package com.obnono.cubeacon;

final class Utility {

    /**
     * The distance in metres from the rssi and the measured power at 1 m, by the usual fit of
     * the path loss; -1 when the rssi is unknown (0).
     */
    static double computeAccuracy(Beacon beacon) {
        if (beacon.getRssi() == 0) {
            return -1.0;
        }
        // For rssi -30 and power -60 the ratio is 0.5, giving 0.5^10, about 0.001; equal values
        // give ratio 1.0 and the second formula, about 1.01.
        double ratio = beacon.getRssi() * 1.0 / beacon.getMeasuredPower();
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }
}
