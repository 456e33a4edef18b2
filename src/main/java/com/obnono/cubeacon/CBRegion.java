/*
 * Filters scan readings by UUID, major and minor for ranging; the id only names the region,
 * through toString.
 */
package com.obnono.cubeacon;

/**
 * A region of beacons; a null UUID, major or minor matches any.
 */
class CBRegion {
    private final String id;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    CBRegion(String id, String proximityUUID, Integer major, Integer minor) {
        this.id = id;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    boolean matches(Beacon beacon) {
        // The UUID compares without case; a region with a UUID and null major and minor matches
        // every beacon of that UUID.
        return (proximityUUID == null || proximityUUID.equalsIgnoreCase(beacon.getProximityUUID()))
                && (major == null || major == beacon.getMajor())
                && (minor == null || minor == beacon.getMinor());
    }

    @Override
    public String toString() {
        return id;
    }
}
