/*
 * Checks Beacon alone, without a scan: reading iBeacon manufacturer data built by Radio, and the
 * distance taken from RSSI and measured power.
 */
package com.obnono.cubeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that ranging rests on: reading an advertisement, and the distance from its signal. */
public class BeaconRulesTest {

    @Test
    public void readsOnlyIBeaconManufacturerData() {
        // 65534 is written as a negative short, so getting 65534 back shows major and minor are
        // read unsigned; the upper-case UUID comes back lower case.
        Beacon beacon = Beacon.fromManufacturerData(Radio.iBeacon(BeaconLayerTest.UUID.toUpperCase(), 65534, 513, -59), -70);
        assertEquals(BeaconLayerTest.UUID + "-65534-513", beacon.toString());
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals(-70, beacon.getRssi());
        // Equality ignores RSSI and measured power.
        assertEquals(beacon, new Beacon(BeaconLayerTest.UUID, 65534, 513, -40, -60));

        byte[] other = Radio.iBeacon(BeaconLayerTest.UUID, 1, 1, -59);
        // Changing the prefix's second byte makes the data no iBeacon.
        other[1] = 0x16;
        assertNull(Beacon.fromManufacturerData(other, -70));
        // Data too short, and null, both give null rather than throwing.
        assertNull(Beacon.fromManufacturerData(new byte[]{0x02, 0x15, 0x00}, -70));
        assertNull(Beacon.fromManufacturerData(null, -70));
    }

    @Test
    public void distanceGrowsAsTheSignalWeakens() {
        // An RSSI equal to the measured power puts the beacon at about 1 m.
        assertEquals(1.0, new Beacon(BeaconLayerTest.UUID, 1, 1, -59, -59).getAccuracy(), 0.02);
        assertTrue(new Beacon(BeaconLayerTest.UUID, 1, 1, -40, -59).getAccuracy() < 0.5);
        assertTrue(new Beacon(BeaconLayerTest.UUID, 1, 1, -90, -59).getAccuracy() > 3.0);
        // An RSSI of 0 gives -1, no distance.
        assertEquals(-1.0, new Beacon(BeaconLayerTest.UUID, 1, 1, 0, -59).getAccuracy(), 0);
    }
}
