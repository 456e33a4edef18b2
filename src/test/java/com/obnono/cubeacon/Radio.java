/*
 * Tests use Radio in place of real Bluetooth: turnOn sets the LE feature and adapter state that
 * the activity checks on resume, advertise builds a scan result and feeds it straight to every
 * registered scan callback, and period lets the main looper run one second so the beacon layer
 * handles what it was fed. An advertisement reaches nobody unless a scan is registered when it is
 * sent.
 */
package com.obnono.cubeacon;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

/**
 * Robolectric's Bluetooth shadows in place of the radio: the LE feature, the adapter's state, and
 * iBeacon advertisements handed to the scans under way.
 */
public final class Radio {

    public static void turnOn(boolean bluetoothLE, boolean bluetooth) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLE);
        // Scanning needs both; each can be left off to test one check.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
    }

    /** Apple's manufacturer data of an iBeacon. */
    static byte[] iBeacon(String uuid, int major, int minor, int measuredPower) {
        UUID id = UUID.fromString(uuid);
        // 23 bytes: a 2-byte prefix, the 16-byte UUID, 2 bytes each for major and minor, and 1 for
        // measured power; the casts keep the low bits, so 65534 is stored as the short -2.
        return ByteBuffer.allocate(23).put((byte) 0x02).put((byte) 0x15)
                .putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) measuredPower).array();
    }

    public static void advertise(String uuid, int major, int minor, int rssi) {
        // Measured power is always -59, so only rssi moves the distance.
        byte[] data = iBeacon(uuid, major, minor, -59);
        // The length byte before the payload is data.length + 3, counting the three bytes after it
        // plus the 23-byte payload: 26.
        ByteBuffer advertisement = ByteBuffer.allocate(7 + data.length)
                .put(new byte[]{2, 0x01, 0x06, (byte) (data.length + 3), (byte) 0xFF, 0x4C, 0x00}).put(data);
        // Every advertisement comes from one device address; beacons are still told apart by UUID,
        // major and minor.
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(advertisement.array()), rssi, 0);
        // Delivered synchronously to each callback registered at this moment.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** One scan period of the beacon layer (CBApp sets 1 s) passes on the main looper. */
    public static void period() {
        // idleFor runs whatever falls due on the main looper within this second, the period's own
        // timer included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    public static boolean scanning() {
        // True while any scan callback is registered.
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }
}
