/*
 * Home screen after login: shows the beacons currently in range in a list and reacts to the beacon
 * events that BaseCBActivity delivers. On entering or leaving a beacon region, it sends an
 * attendance check-in or check-out to the cloud. It also fetches the notification for that event
 * once per key, using the shared maps in Attendance to drop duplicate requests, and shows image
 * notifications in a dialog fragment. Logging out signs out of Parse, then Kii, shuts down the
 * beacon SDK and returns to SplashActivity.
 */
package com.obnono.attendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnono.attendance.Attendance;
import com.obnono.attendance.R;
import com.obnono.attendance.adapter.CardViewDataAdapter;
import com.obnono.attendance.base.BaseCBActivity;
import com.obnono.attendance.cloud.ParseCloud;
import com.obnono.attendance.fragment.ImageViewerFragment;
import com.obnono.attendance.model.Notification;
import com.obnono.cubeacon.CBApp;
import com.obnono.cubeacon.CBBeacon;
import com.obnono.cubeacon.CBConstant;
import com.kii.cloud.storage.KiiUser;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseCBActivity {
    private static String TAG = MainActivity.class.getSimpleName();
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private RelativeLayout emptyView;
    private CardViewDataAdapter mAdapter;
    private ImageViewerFragment storylineImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle(getString(R.string.app_name));
        // Assumes a logged-in Parse user whose "name" field is set; if either is missing, this
        // line throws and the screen fails to open.
        setActionBarSubtitle(ParseUser.getCurrentUser().get("name").toString());
        setActionBarIcon(R.drawable.ic_playstore_white);

        mRecyclerView = findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Starts with an empty list; onRangingBeacon replaces its contents on each ranging pass.
        mAdapter = new CardViewDataAdapter(this, new ArrayList<CBBeacon>());
        mRecyclerView.setAdapter(mAdapter);

        emptyView = findViewById(R.id.empty_view);
        // Shown until the first ranging pass reports at least one beacon.
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_main;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_notification) {
            Intent intent = new Intent(this, NotificationActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.action_logout) {
            // The dialog stays up until the asynchronous logout callback hides it, on success or
            // on failure.
            showLoading("Logging out...");
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    hideLoading();
                    if (e != null) {
                        Toast.makeText(MainActivity.this, "Failed to log out, error : " + e.getMessage(),Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The Kii logout and SDK shutdown run only after Parse logout succeeds, so
                        // a failed Parse logout leaves every session intact.
                        KiiUser.logOut();
                        //End sdk and release all resources
                        CBApp.exitSDK(MainActivity.this);
                        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so Back cannot return
                        // to it once the user is logged out.
                        finish();
                    }
                }
            });
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onEnteredBeacon(final CBBeacon beacon) {
        Toast.makeText(this, String.format("Entering region %s", beacon.getName()), Toast.LENGTH_SHORT).show();
        // The check-in is sent on every entry event, even when the notification fetch below is
        // skipped as a duplicate.
        ParseCloud.sendAttendance(new ParseCloud.Callback<Object>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Exception e, Object obj) {
                if (e != null) {
                    Toast.makeText(MainActivity.this, "Failed to check in attendance, error : " + e.getMessage(),Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(MainActivity.this, "Checking in attendance succeed..",Toast.LENGTH_LONG).show();
                }

            }
        }, beacon.getBeaconID(), true); //Send to cloud code for checking in

        // Key for this event type and beacon ID; the exit handler builds its key with EXIT, so
        // enter and exit notifications are tracked separately.
        final String key = ParseCloud.getKeyMapToday(CBConstant.CBEventType.ENTER, beacon.getBeaconID());
        Notification notification = Attendance.mapNotification.get(key);

        Boolean isLoading = Attendance.mapNotificationStatus.get(key);

        // Returns early when a fetch for this key is still pending or a notification is already
        // cached, so repeated enter events raise one request at most.
        if ((isLoading != null && isLoading == true) || notification != null) {
            return;
        }
        // Flag set before the request starts, so an enter event that arrives while it is pending
        // hits the early return above.
        Attendance.mapNotificationStatus.put(key, true);
        ParseCloud.getNotification(new ParseCloud.Callback<ParseObject>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Exception e, ParseObject obj) {
                // Cleared on success and on failure alike, so a failed fetch can be retried on the
                // next enter event.
                Attendance.mapNotificationStatus.put(key, false);
                if (e != null) {
                    Log.e(TAG, "Error getting notification data: " + e.getMessage());
                }
                else {
                    // A null result with no error means there is nothing to show for this beacon
                    // and event.
                    if (obj != null) {
                        Notification notification = new Notification(obj);
                        //attach the beacon
                        notification.setBeacon(beacon);
                        //show notif disini
                        showNotification(notification);
                    }

                }
            }
        }, beacon, CBConstant.CBEventType.ENTER); //Get Notification from cloud and show
    }

    /**
     * Only IMAGE notifications are displayed; any other type is dropped without a message.
     */
    private void showNotification(Notification notif) {
        //jika notification type-nya image, munculin disini
        if (notif.getType() == CBConstant.CBCampaignType.IMAGE) {
            String data = notif.getData();
            storylineImage = new ImageViewerFragment();
            Bundle args = new Bundle();
            // The notification's data string is passed as the image URL for the fragment to load.
            args.putString(ImageViewerFragment.IMAGE_URL, data);
            storylineImage.setArguments(args);
            // Each call creates and shows a new fragment and replaces the reference held in
            // storylineImage.
            storylineImage.show(getFragmentManager(), ImageViewerFragment.class.getSimpleName());
        }
    }

    @Override
    protected void onExitedBeacon(final CBBeacon beacon, long interval) {
        Toast.makeText(this, String.format("Exiting region %s", beacon.getName()), Toast.LENGTH_SHORT).show();
        // Same flow as onEnteredBeacon, but the false flag asks for a check-out instead of a
        // check-in.
        ParseCloud.sendAttendance(new ParseCloud.Callback<Object>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Exception e, Object obj) {
                if (e != null) {
                    Toast.makeText(MainActivity.this, "Failed to check out attendance, error : " + e.getMessage(),Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(MainActivity.this, "Checking out attendance succeed..",Toast.LENGTH_LONG).show();
                }

            }
        }, beacon.getBeaconID(), false);

        // EXIT key, so leaving a beacon is de-duplicated apart from entering it.
        final String key = ParseCloud.getKeyMapToday(CBConstant.CBEventType.EXIT, beacon.getBeaconID());
        Notification notification = Attendance.mapNotification.get(key);

        Boolean isLoading = Attendance.mapNotificationStatus.get(key);

        if ((isLoading != null && isLoading == true) || notification != null) {
            return;
        }
        Attendance.mapNotificationStatus.put(key, true);
        ParseCloud.getNotification(new ParseCloud.Callback<ParseObject>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Exception e, ParseObject obj) {
                // Reset before the result is checked, so an error does not leave the key blocked.
                Attendance.mapNotificationStatus.put(key, false);
                if (e != null) {
                    Log.e(TAG, "Error getting notification data: " + e.getMessage());
                }
                else {
                    if (obj != null) {
                        Notification notification = new Notification(obj);
                        //attach the beacon
                        notification.setBeacon(beacon);
                        showNotification(notification);
                    }

                }
            }
        }, beacon, CBConstant.CBEventType.EXIT);
    }

    /**
     * Intentionally empty: nearest-beacon changes cause no UI update on this screen.
     */
    @Override
    protected void onNearestBeaconChanged(CBBeacon oldNearest, CBBeacon newNearest) {

    }

    @Override
    protected void onRangingBeacon(List<CBBeacon> beacons) {
        // A null list is treated like an empty one: the adapter is left alone and the empty view
        // is shown.
        if (beacons != null) {
            mAdapter.updateList(beacons);
            if (beacons.size() > 0) {
                // INVISIBLE rather than GONE keeps the layout's space reserved while the list is
                // shown.
                emptyView.setVisibility(View.INVISIBLE);
            }
            else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        else {
            emptyView.setVisibility(View.VISIBLE);
        }

    }
}
