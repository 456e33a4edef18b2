/*
 * Routes the app at launch: with no Parse session it opens the number check and passes the
 * device's phone number, otherwise it refreshes the stored beacons and opens the main screen once
 * that succeeds.
 */
package com.obnono.attendance.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.obnono.attendance.Attendance;
import com.obnono.cubeacon.CBApp;
import com.obnono.cubeacon.CBConstant;
import com.parse.ParseUser;

/**
 * Launcher. Nobody signed in: the phone number screen. Signed in: downloads the beacons, then the
 * main screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ParseUser.getCurrentUser() == null) {
            Intent intent = new Intent(this, VerifiyNumberActivity.class);
            intent.putExtra("phoneNumber", Attendance.getPhoneNumber(this));
            startActivity(intent);
            // finish() takes the splash off the back stack, so Back from the next screen does not
            // return to it.
            finish();
            return;
        }
        CBApp.refreshBeaconInBackground(this, new CBConstant.RefreshCallback() {
            @Override
            public void onRefreshCompleted(Exception e) {
                if (e != null) {
                    // On failure the splash stays open and shows the error; nothing here retries.
                    Toast.makeText(SplashActivity.this, "Failed to download data, error : " + e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                }
            }
        });
    }
}
