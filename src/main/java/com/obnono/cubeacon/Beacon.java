/*
 * Holds one iBeacon reading from a scan and parses it from advertisement bytes; identity is UUID,
 * major and minor, so two readings of the same beacon with different signal strengths are equal.
 */
package com.obnono.cubeacon;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * One scan reading of an iBeacon.
 */
public class Beacon {
    private final String proximityUUID;
    private final int major;
    private final int minor;
    private final int rssi;
    private final int measuredPower;

    public Beacon(String proximityUUID, int major, int minor, int rssi, int measuredPower) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.measuredPower = measuredPower;
    }

    /**
     * Reads Apple's manufacturer data of an advertisement: 0x02 0x15, the 16-byte proximity UUID,
     * major and minor (big-endian), then the measured power at 1 m. Anything else gives null.
     */
    static Beacon fromManufacturerData(byte[] data, int rssi) {
        // At least 23 bytes are needed, the two prefix bytes plus 21 for UUID, major, minor and
        // power, so the reads below never run past the array.
        if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, 21);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        // getShort is signed, so the mask brings major and minor into 0 to 65535: bytes 0xFF 0xFE
        // read as -2 and become 65534.
        int major = buffer.getShort() & 0xffff;
        int minor = buffer.getShort() & 0xffff;
        // The power byte stays signed: 0xC5 gives -59.
        return new Beacon(uuid.toString(), major, minor, rssi, buffer.get());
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

    public int getRssi() {
        return rssi;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public double getAccuracy() {
        return Utility.computeAccuracy(this);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) {
            return false;
        }
        Beacon other = (Beacon) o;
        return proximityUUID.equals(other.proximityUUID) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        // Hashing the toString key agrees with equals, which compares the same three fields.
        return toString().hashCode();
    }

    /**
     * The same "%s-%d-%d" key as CBBeacon.toString().
     */
    @Override
    public String toString() {
        return String.format("%s-%d-%d", proximityUUID, major, minor);
    }
}
