/*
 * Lists the notifications held in Attendance.mapNotification as cards, one RecyclerView row each,
 * through CardViewData2Adapter.
 */
package com.obnono.attendance.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.obnono.attendance.Attendance;
import com.obnono.attendance.R;
import com.obnono.attendance.adapter.CardViewData2Adapter;
import com.obnono.attendance.base.BaseActivity;
import com.obnono.attendance.model.Notification;

import java.util.ArrayList;

/**
 * The notifications fetched today, from Attendance.mapNotification.
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarTitle("Notifications");

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets a new list built from the map's values, in the map's iteration order;
        // notifications added to the map later show only when this screen is created again.
        recyclerView.setAdapter(new CardViewData2Adapter(this,
                new ArrayList<Notification>(Attendance.mapNotification.values())));
    }

    @Override
    protected int getLayoutResource() {
        // The layout handed to BaseActivity; it must hold the recycler_view looked up in onCreate.
        return R.layout.activity_notification;
    }
}
