/*
 * Tests the signed-in flow end to end against the local parse-server: setup creates a Group and
 * its two Notifications, signs up a user and goes from the splash to the main screen. Each test
 * then drives Radio's advertise and period calls and checks the list, the check-in and check-out
 * records, the notification images and log-out.
 */
package com.obnono.attendance;

import static com.obnono.attendance.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kii.cloud.storage.KiiUser;
import com.kii.cloud.storage.callback.KiiUserCallBack;
import com.obnono.attendance.activity.MainActivity;
import com.obnono.attendance.activity.NotificationActivity;
import com.obnono.attendance.activity.SplashActivity;
import com.obnono.attendance.activity.VerifiyNumberActivity;
import com.obnono.attendance.fragment.ImageViewerFragment;
import com.obnono.cubeacon.CBApp;
import com.obnono.cubeacon.Radio;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;
import java.util.Random;

/** A signed-in user's main screen, fed by a beacon of a Group on the server. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * A random major and minor give each run its own beacon and room name, so Groups left on the
     * server by earlier runs do not match.
     */
    private final int major = new Random().nextInt(65536);
    private final int minor = new Random().nextInt(65536);
    private final String room = "Room " + major + "-" + minor;
    private String groupId;
    private MainActivity main;

    /** As a signed-in user starts the app: the splash downloads the beacons, then the main screen. */
    @Before
    public void startSignedIn() throws Exception {
        groupId = Backend.createGroup(room, UUID, major, minor, "#1565C0");
        Backend.createNotification(groupId, "ENTER", "http://localhost:1337/enter.png", new Date());
        Backend.createNotification(groupId, "EXIT", "http://localhost:1337/exit.png", new Date());
        ParseUser user = new ParseUser();
        user.setUsername("62" + Backend.newNumber());
        user.setPassword("secret");
        user.put("name", "Budi");
        // signUp leaves this user signed in, so the splash takes the beacon-download path rather
        // than the number check.
        user.signUp();
        Radio.turnOn(true, true);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The download runs in the background and the main screen starts from its callback, so the
        // test waits instead of checking at once.
        await("the beacon download", () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is built from the intent the splash started, as the system would do.
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private int attendances(boolean enter) {
        try {
            // Counts this user's Attendance rows for the Group: check-ins when enter is true,
            // check-outs when it is false.
            return Backend.find("Attendance", new JSONObject().put("userId", ParseUser.getCurrentUser().getObjectId())
                    .put("groupId", groupId).put("isEnterState", enter)).length();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String shownImage(Activity activity) {
        Fragment dialog = activity.getFragmentManager().findFragmentByTag(ImageViewerFragment.class.getSimpleName());
        // Null when no image dialog is shown; otherwise the URL it was opened with.
        return dialog == null ? null : dialog.getArguments().getString(ImageViewerFragment.IMAGE_URL);
    }

    private void checkIn() {
        Radio.advertise(UUID, major, minor, -65);
        // The enter toast is asserted right after the period ends with no waiting, while the
        // check-in and the image come from the server and need await.
        Radio.period();
        assertTrue(ShadowToast.showedToast("Entering region " + room));
        await("the check-in", () -> ShadowToast.showedToast("Checking in attendance succeed.."));
        assertEquals(1, attendances(true));
        await("the ENTER notification", () -> shownImage(main) != null);
        assertEquals("http://localhost:1337/enter.png", shownImage(main));
    }

    @Test
    public void splashDownloadsBeaconsForMainScreen() {
        assertEquals(room, CBApp.beaconMaps.get(UUID + "-" + major + "-" + minor).getName());
        assertEquals("Budi", ((Toolbar) main.findViewById(R.id.toolbar)).getSubtitle());
    }

    @Test
    public void listShowsBeaconsInRange() {
        Radio.advertise(UUID, major, minor, -65);
        Radio.period();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Measuring and laying out the list makes the RecyclerView bind its rows, which it does
        // not do before layout.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getChildCount());
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.beacon_name);
        // The row shows the room name with each space turned into a line break.
        assertEquals(room.replace(" ", "\n"), name.getText().toString());
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) name.getBackground()).getColor());
        // An advertisement at -65 is expected to show as a range of 2.009 in the beacon_range
        // format.
        assertEquals(main.getString(R.string.beacon_range, 2.009), ((TextView) list.getChildAt(0).findViewById(R.id.beacon_range)).getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.empty_view).getVisibility());

        // Nothing is advertised in this second period, and readings are cleared at each period
        // end, so the list empties and the empty view shows.
        Radio.period();
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void enteringChecksInAndShowsEnterImage() {
        checkIn();
    }

    @Test
    public void leavingChecksOutAndShowsExitImageOncePerDay() {
        checkIn();
        // 11 s is past the 10 s exit delay, so a period end within that span reports the exit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(ShadowToast.showedToast("Exiting region " + room));
        await("the check-out", () -> ShadowToast.showedToast("Checking out attendance succeed.."));
        assertEquals(1, attendances(false));
        await("the EXIT notification", () -> "http://localhost:1337/exit.png".equals(shownImage(main)));

        Radio.advertise(UUID, major, minor, -65);
        Radio.period();
        // Seeing the beacon again records a second check-in, but the image stays the EXIT one: the
        // ENTER image is shown only once per day.
        await("the second check-in", () -> attendances(true) == 2);
        assertEquals("http://localhost:1337/exit.png", shownImage(main));
    }

    @Test
    public void notificationsScreenListsTodaysAndShowsImage() {
        checkIn();
        shadowOf(main).clickMenuItem(R.id.action_notification);
        // The menu item starts NotificationActivity, and the test builds that screen from the
        // intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) notifications.findViewById(R.id.recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertEquals("Event: ENTER", ((TextView) row.findViewById(R.id.notif_event)).getText().toString());
        assertEquals("Type : IMAGE", ((TextView) row.findViewById(R.id.notif_type)).getText().toString());
        TextView beacon = (TextView) row.findViewById(R.id.notif_beacon);
        assertEquals(room, beacon.getText().toString());

        beacon.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the beacon name opens the image of that notification.
        assertEquals("http://localhost:1337/enter.png", shownImage(notifications));
        ImageViewerFragment dialog = (ImageViewerFragment) notifications.getFragmentManager()
                .findFragmentByTag(ImageViewerFragment.class.getSimpleName());
        closeButton(dialog.getDialog().getWindow().getDecorView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Either no dialog remains or it is no longer showing.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
    }

    /**
     * Depth-first search for the first ImageView with a click listener, taken as the dialog's
     * close button; null when there is none.
     */
    private static View closeButton(View view) {
        if (view instanceof ImageView && view.hasOnClickListeners()) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = closeButton(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void logOutEndsBothSessionsAndScanning() {
        // Registering a Kii user gives a second session, so log-out is checked to end both.
        KiiUser.builderWithName("62" + major + minor).withPhone("+62" + major + minor).build()
                .register(new KiiUserCallBack() { }, "secret");
        Radio.advertise(UUID, major, minor, -65);
        Radio.period();
        // Radio.scanning() must be true before log-out, so that its false afterwards shows log-out
        // stopped it.
        assertTrue(Radio.scanning());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        await("the log-out's end", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertNull(ParseUser.getCurrentUser());
        assertNull(KiiUser.getCurrentUser());
        assertFalse(Radio.scanning());
        // The default is also "[]", so this passes whether the stored list was cleared or removed.
        assertEquals("[]", main.getSharedPreferences("cubeacon", 0).getString("beacons", "[]"));
        Intent splash = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Activity opened = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // With no Parse user left, the next splash goes to the number check.
        assertEquals(VerifiyNumberActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
    }
}
