/*
 * Runs one Bluetooth LE scan and a main-thread timer: the scan callback keeps the latest reading
 * of each beacon in readings, and at each period's end the timer drains them into ranging and
 * monitoring results, then schedules itself again. startRanging and startMonitoring start the scan
 * and timer once; stopRanging keeps both going at the background period, and only disconnect stops
 * them and clears all state. Monitoring walks CBApp.beacons and updates the matching
 * CBApp.detectedBeacon entry, keyed by cbId.
 */
package com.obnono.cubeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Scans iBeacon advertisements through the platform's Bluetooth LE API. At the end of each scan
 * period it hands the ranging listener the beacons seen in that period, nearest first (an empty
 * list when none), and moves each stored beacon of CBApp.detectedBeacon through enter and exit.
 */
public class Cubeacon {

    public interface RangingListener {
        void onBeaconsDiscovered(CBRegion region, List<Beacon> beacons);
    }

    public interface MonitoringListener {
        void onEnteredRegion(CBBeacon beacon);
        void onExitedRegion(CBBeacon beacon, long dwelledTime);
    }

    /** Apple's company id, under which iBeacons advertise. */
    private static final int APPLE = 0x004C;
    /** A stored beacon unseen this long has exited. */
    static final long EXIT_DELAY = 10000;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by Beacon.toString(), so a beacon heard several times in one period keeps only its
     * last reading.
     */
    private final HashMap<String, Beacon> readings = new HashMap<>();
    private long foregroundScanPeriod = 1000, foregroundBetweenScanPeriod = 0;
    private long backgroundScanPeriod = 1000, backgroundBetweenScanPeriod = 0;
    private RangingListener rangingListener;
    private MonitoringListener monitoringListener;
    private CBRegion rangingRegion;
    private boolean monitoring;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            Beacon beacon = record == null ? null
                    : Beacon.fromManufacturerData(record.getManufacturerSpecificData(APPLE), result.getRssi());
            // Frames without Apple data, or not in the iBeacon layout, parse to null and are
            // dropped.
            if (beacon != null) {
                readings.put(beacon.toString(), beacon);
            }
        }
    };

    private final Runnable endOfPeriod = new Runnable() {
        @Override
        public void run() {
            // Copying then clearing makes each period start empty, so a beacon counts as seen only
            // if it was heard in the period just ended.
            HashMap<String, Beacon> seen = new HashMap<>(readings);
            readings.clear();
            if (rangingRegion != null && rangingListener != null) {
                List<Beacon> inRegion = new ArrayList<>();
                for (Beacon beacon : seen.values()) {
                    if (rangingRegion.matches(beacon)) inRegion.add(beacon);
                }
                // Nearest first by estimated distance; a reading with rssi 0 has distance -1 and
                // so sorts first.
                inRegion.sort(Comparator.comparingDouble(Beacon::getAccuracy));
                rangingListener.onBeaconsDiscovered(rangingRegion, inRegion);
            }
            if (monitoring && monitoringListener != null) {
                monitor(seen, SystemClock.elapsedRealtime());
            }
            // Rescheduling here keeps the timer going until disconnect removes it; the delay is
            // read each time, so a stopRanging takes effect from the next period.
            handler.postDelayed(this, period());
        }
    };

    public Cubeacon(Context context) {
        this.context = context;
    }

    /** The foreground period while ranging, else the background one. */
    private long period() {
        // With the defaults of 1000 and 0, both modes give a 1000 ms period.
        return rangingRegion != null ? foregroundScanPeriod + foregroundBetweenScanPeriod
                : backgroundScanPeriod + backgroundBetweenScanPeriod;
    }

    private void monitor(HashMap<String, Beacon> seen, long now) {
        for (CBBeacon beacon : CBApp.beacons) {
            // Every stored beacon needs an entry here; its event, lastSeen and enteredAt carry
            // monitoring state from one period to the next.
            BeaconDetected detected = CBApp.detectedBeacon.get(beacon.cbId);
            if (seen.containsKey(beacon.toString())) {
                detected.lastSeen = now;
                // Any state but ENTER counts as entering, so a beacon that exited and is seen
                // again enters again with a new enteredAt.
                if (detected.event != CBConstant.CBEventType.ENTER) {
                    detected.event = CBConstant.CBEventType.ENTER;
                    detected.enteredAt = now;
                    monitoringListener.onEnteredRegion(beacon);
                }
            } else if (detected.event == CBConstant.CBEventType.ENTER && now - detected.lastSeen >= EXIT_DELAY) {
                detected.event = CBConstant.CBEventType.EXIT;
                monitoringListener.onExitedRegion(beacon, detected.lastSeen - detected.enteredAt);
            }
        }
    }

    public boolean hasBluetoothLE() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void setForegroundScanPeriod(long scanPeriod, long betweenScanPeriod) {
        foregroundScanPeriod = scanPeriod;
        foregroundBetweenScanPeriod = betweenScanPeriod;
    }

    public void setBackgroundScanPeriod(long scanPeriod, long betweenScanPeriod) {
        backgroundScanPeriod = scanPeriod;
        backgroundBetweenScanPeriod = betweenScanPeriod;
    }

    public void setRangingListener(RangingListener listener) {
        rangingListener = listener;
    }

    public void setMonitoringListener(MonitoringListener listener) {
        monitoringListener = listener;
    }

    void startRanging(CBRegion region) {
        CBAppLogger.d("Start ranging " + region);
        rangingRegion = region;
        startScan();
    }

    /** Back to monitoring alone, at the background scan period. */
    void stopRanging() {
        CBAppLogger.d("Stop ranging");
        rangingRegion = null;
    }

    void startMonitoring() {
        monitoring = true;
        startScan();
    }

    /** Scanning needs Bluetooth LE, turned on: it starts at the next startRanging or startMonitoring after. */
    private void startScan() {
        // A running scan is never started twice, so repeated calls do not post the timer twice;
        // with no Bluetooth LE, or with it off, the call does nothing and scanner stays null.
        if (scanner != null || !hasBluetoothLE() || !isBluetoothEnabled()) return;
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        handler.postDelayed(endOfPeriod, period());
    }

    public boolean isConnectedToService() {
        return scanner != null;
    }

    public void disconnect() {
        // Removing the timer first keeps a pending period from running against the state cleared
        // below.
        handler.removeCallbacks(endOfPeriod);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
        readings.clear();
        rangingRegion = null;
        monitoring = false;
    }
}
