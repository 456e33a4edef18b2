/*
 * Shows a list of Notification objects as RecyclerView rows, each with its event name, campaign
 * type and beacon name on the beacon's colour. The adapter keeps its own copy of the list, which
 * updateList refills in place before redrawing every row. Tapping a row's beacon label opens an
 * ImageViewerFragment dialog with the notification's data as the image URL, but only for IMAGE
 * campaigns. That path casts the constructor's context to NotificationActivity to reach its
 * fragment manager.
 */
package com.obnono.attendance.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnono.attendance.R;
import com.obnono.attendance.activity.NotificationActivity;
import com.obnono.attendance.fragment.ImageViewerFragment;
import com.obnono.attendance.model.Notification;
import com.obnono.cubeacon.CBConstant;

import java.util.ArrayList;
import java.util.List;

public class CardViewData2Adapter extends RecyclerView.Adapter<CardViewData2Adapter.ViewHolder> {

	private Context context;
	private List<Notification> mNotifications;
	/**
	 * Holds the most recent image dialog; each qualifying tap replaces it with a new fragment.
	 */
	private ImageViewerFragment storylineImage;

	public CardViewData2Adapter(Context context, List<Notification> notifications) {
		this.context = context;
		// Copies the caller's list, so later changes to that list don't alter the rows until
		// updateList is called.
		this.mNotifications = new ArrayList<Notification>(notifications);

	}

	/**
	 * Clears and refills the same list object rather than swapping the reference, then asks every
	 * row to rebind; an empty list leaves no rows.
	 */
	public void updateList(List<Notification> notifications) {
		mNotifications.clear();
		mNotifications.addAll(notifications);

		notifyDataSetChanged();
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView event;
		public TextView type;
		public TextView beacon;

		public ViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			event = itemLayoutView.findViewById(R.id.notif_event);
			type = itemLayoutView.findViewById(R.id.notif_type);
			beacon = itemLayoutView.findViewById(R.id.notif_beacon);

		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// A null root inflates the row without attaching it, because RecyclerView attaches rows
		// itself.
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification, null);
		return new ViewHolder(itemLayoutView);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// Final so the click listener below captures this row's notification; a fresh listener on
		// every bind keeps a recycled holder from opening an older item.
		final Notification notification = mNotifications.get(position);

		// getEvent and getType must be non-null here, because name() is called on them.
		viewHolder.event.setText("Event: " + notification.getEvent().name());
		viewHolder.type.setText("Type : " + notification.getType().name());
		viewHolder.beacon.setBackgroundColor(notification.getBeacon().getColor());
		viewHolder.beacon.setText(notification.getBeacon().getName());

		viewHolder.beacon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNotification(notification);
			}
		});

	}

	private void showNotification(Notification notification) {
		// Taps on notifications of any other campaign type do nothing.
		if (notification.getType() == CBConstant.CBCampaignType.IMAGE) {
			String urlImage = notification.getData();

			storylineImage = new ImageViewerFragment();
			Bundle args = new Bundle();
			args.putString(ImageViewerFragment.IMAGE_URL, urlImage);
			storylineImage.setArguments(args);
			// The adapter must have been built with a NotificationActivity context for this cast
			// to succeed; the fragment's simple class name serves as its tag.
			storylineImage.show(((NotificationActivity)context).getFragmentManager(), ImageViewerFragment.class.getSimpleName());
		}
	}

	@Override
	public int getItemCount() {
		return mNotifications.size();
	}
}
