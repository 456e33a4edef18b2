/*
 * Drives a CBActivity subclass, Recorder, through simulated scans: Radio hands iBeacon
 * advertisements to the scans under way and lets one scan period pass on the main looper, and
 * Recorder writes each hook it hears as a string the tests compare. Before each test three beacons
 * are stored in preferences, one whose UUID is upper case and one whose colour does not parse, so
 * the tests also show which stored beacons count. The tests cover hook order, zones and the
 * nearest beacon, downloading an empty store, monitoring while paused, and the Bluetooth checks on
 * resume.
 */
package com.obnono.cubeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.parse.ParseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The hooks of any CBActivity, fired from real scans. */
@RunWith(RobolectricTestRunner.class)
public class BeaconLayerTest {
    static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /** A CBActivity that writes down each hook it hears. */
    public static class Recorder extends CBActivity {
        /**
         * In the order the hooks fire; take empties it between steps.
         */
        final List<String> heard = new ArrayList<>();

        @Override protected void onImmediateBeacon(CBBeacon beacon) { heard.add("immediate " + beacon.getName()); }
        @Override protected void onNearBeacon(CBBeacon beacon) { heard.add("near " + beacon.getName()); }
        @Override protected void onFarBeacon(CBBeacon beacon) { heard.add("far " + beacon.getName()); }
        @Override protected void onExitedBeacon(CBBeacon beacon, long dwelledTime) { heard.add("exit " + beacon.getName() + " " + dwelledTime); }
        @Override protected void onEnteredBeacon(CBBeacon beacon) { heard.add("enter " + beacon.getName()); }
        @Override protected void onEmptyBeacon() { heard.add("empty"); }
        /**
         * One decimal, so 2.0 matches a range near two metres; null comes when no beacon is
         * ranged.
         */
        @Override protected void onNearestBeaconRange(Double range) { heard.add("range " + (range == null ? null : String.format("%.1f", range))); }

        @Override
        protected void onNearestBeaconChanged(CBBeacon oldBeacon, CBBeacon newBeacon) {
            heard.add("change " + (oldBeacon == null ? null : oldBeacon.getName()) + " " + newBeacon.getName());
        }

        @Override
        protected void onRangingBeacon(List<CBBeacon> beacons) {
            List<String> names = new ArrayList<>();
            for (CBBeacon beacon : beacons) names.add(beacon.getName());
            heard.add("ranging " + names);
        }

        /**
         * Copies then clears, so each call returns only what was heard since the last.
         */
        List<String> take() {
            List<String> taken = new ArrayList<>(heard);
            heard.clear();
            return taken;
        }
    }

    private ActivityController<Recorder> controller;

    @Before
    public void storeBeacons() {
        // Lobby's UUID is upper case yet it is still matched, so matching ignores case; Broken's
        // colour does not parse.
        CBPreferenceManager.setBeaconList(new ArrayList<>(Arrays.asList(
                "{\"cbId\":\"a1\",\"name\":\"Lobby\",\"proximityUUID\":\"" + UUID.toUpperCase() + "\",\"major\":1,\"minor\":1,\"color\":\"#C62828\"}",
                "{\"cbId\":\"b2\",\"name\":\"Lab\",\"proximityUUID\":\"" + UUID + "\",\"major\":1,\"minor\":2,\"color\":\"#1565C0\"}",
                "{\"cbId\":\"c3\",\"name\":\"Broken\",\"proximityUUID\":\"" + UUID + "\",\"major\":1,\"minor\":3,\"color\":\"no colour\"}")));
    }

    private Recorder open() {
        // setup runs create, start and resume, so scanning starts inside open.
        controller = Robolectric.buildActivity(Recorder.class).setup();
        return controller.get();
    }

    @Test
    public void hooksFireFromScans() {
        Radio.turnOn(true, true);
        Recorder activity = open();
        // Three periods of the same advertisements; 9/9 is not stored and 1/3 is Broken, and
        // neither is ever reported.
        for (int second = 0; second < 3; second++) {
            Radio.advertise(UUID, 1, 1, -65);
            Radio.advertise(UUID, 9, 9, -80);
            Radio.advertise(UUID, 1, 3, -80);
            Radio.period();
        }
        // With measured power -59, an RSSI of -65 gives a range of 2.0 and the near zone; the
        // first period gives these five hooks in this order, the enter last.
        assertEquals(Arrays.asList("near Lobby", "ranging [Lobby]", "change null Lobby", "range 2.0", "enter Lobby"),
                activity.take().subList(0, 5));
        Radio.period();
        // A period with no advertisements empties the list and clears the range, but brings no
        // exit yet.
        assertEquals(Arrays.asList("ranging []", "empty", "range null"), activity.take());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8000));
        // Eight more seconds of empty scans still bring no exit.
        assertFalse(activity.heard.contains("exit Lobby 2"));
        Radio.period();
        // The next period does; Lobby, seen over three periods, exits with a dwelled time of 2.
        assertTrue(activity.take().contains("exit Lobby 2"));
    }

    @Test
    public void zonesAndNearestFollowDistance() {
        Radio.turnOn(true, true);
        Recorder activity = open();
        Radio.advertise(UUID, 1, 1, -90);
        Radio.advertise(UUID, 1, 2, -40);
        Radio.period();
        List<String> heard = activity.take();
        // -40 is immediate and -90 far; the list is ordered nearest first, and Lab becomes the
        // nearest.
        assertTrue(heard.containsAll(Arrays.asList("immediate Lab", "far Lobby", "ranging [Lab, Lobby]", "change null Lab")));
        Radio.advertise(UUID, 1, 1, -40);
        Radio.advertise(UUID, 1, 2, -90);
        Radio.period();
        // Swapping the signals makes Lobby the nearest, reported after the old nearest.
        assertTrue(activity.take().contains("change Lab Lobby"));
    }

    @Test
    public void emptyStoreIsDownloadedFirst() throws Exception {
        // A random minor keeps this group apart from those saved by earlier runs on the same
        // server.
        int minor = new Random().nextInt(60000);
        ParseObject group = new ParseObject("Group");
        group.put("name", "Hall " + minor);
        group.put("proximityUUID", UUID);
        group.put("major", 7);
        group.put("minor", minor);
        group.put("color", "#6A1B9A");
        group.save();
        // An empty store makes the activity download the groups when it opens.
        CBPreferenceManager.setBeaconList(new ArrayList<String>());
        Radio.turnOn(true, true);
        Recorder activity = open();
        // Pumps the main looper for up to about 20 s (1000 times 20 ms) until the downloaded
        // beacons reach CBApp.beaconMaps.
        for (int i = 0; i < 1000 && CBApp.beaconMaps.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Radio.advertise(UUID, 7, minor, -60);
        Radio.period();
        // The group's name comes through as the beacon's name.
        assertTrue(activity.take().contains("ranging [Hall " + minor + "]"));
    }

    @Test
    public void backgroundKeepsMonitoringAlone() {
        Radio.turnOn(true, true);
        Recorder activity = open();
        controller.pause();
        Radio.period();
        // Drops whatever the first paused period produced.
        activity.take();
        Radio.advertise(UUID, 1, 2, -60);
        Radio.period();
        // Paused, a newly seen beacon gives only the enter: no ranging, zone or nearest hooks.
        assertEquals(Arrays.asList("enter Lab"), activity.take());
        controller.resume();
        Radio.advertise(UUID, 1, 2, -60);
        Radio.period();
        // Resuming brings ranging back.
        assertTrue(activity.take().contains("ranging [Lab]"));
    }

    @Test
    public void bluetoothIsCheckedOnResume() {
        Radio.turnOn(false, true);
        open();
        // Without the LE feature the activity only shows a toast and never scans.
        assertEquals("Your device does not have Bluetooth Low Energy", ShadowToast.getTextOfLatestToast());
        assertFalse(Radio.scanning());

        Radio.turnOn(true, false);
        ShadowActivity activity = shadowOf(open());
        // With LE but the adapter off, resuming asks the system to enable Bluetooth with request
        // code 3649.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(3649, request.requestCode);
        activity.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // A refusal shows a toast and still leaves scanning off.
        assertEquals("Bluetooth not enabled", ShadowToast.getTextOfLatestToast());
        assertFalse(Radio.scanning());

        // The adapter is turned on first, since the OK result alone turns nothing on in the
        // shadow.
        Radio.turnOn(true, true);
        activity.receiveResult(request.intent, Activity.RESULT_OK, null);
        // An OK result starts scanning.
        assertTrue(Radio.scanning());
    }
}
