/*
 * Shows detected CBBeacon objects as RecyclerView rows, with each beacon's name on its colour and
 * its estimated range. The adapter holds a private copy of the list, which updateList refills in
 * place before redrawing every row. The constructor's context formats the range text.
 */
package com.obnono.attendance.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnono.attendance.R;
import com.obnono.cubeacon.CBBeacon;

import java.util.ArrayList;
import java.util.List;

public class CardViewDataAdapter extends RecyclerView.Adapter<CardViewDataAdapter.ViewHolder> {

	private Context context;
	private List<CBBeacon> mBeacons;

	public CardViewDataAdapter(Context context, List<CBBeacon> beacons) {
		this.context = context;
		// Copies the list, so the caller's later edits don't reach the rows until updateList runs.
		this.mBeacons = new ArrayList<CBBeacon>(beacons);

	}

	/**
	 * Refills the same list object and rebinds all rows; an empty input clears the view.
	 */
	public void updateList(List<CBBeacon> beacons) {
		mBeacons.clear();
		mBeacons.addAll(beacons);

		notifyDataSetChanged();
	}

	/**
	 * ViewHolder class that extends RecyclerView.ViewHolder
	 *
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public TextView beaconName;
		public TextView beaconRange;

		public ViewHolder(View itemLayoutView) {
			super(itemLayoutView);
			beaconName = itemLayoutView.findViewById(R.id.beacon_name);
			beaconRange = itemLayoutView.findViewById(R.id.beacon_range);

		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_main, null);
		return new ViewHolder(itemLayoutView);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		CBBeacon beacon = mBeacons.get(position);

		// Each space becomes a line break, so a name like "Room A" shows on two lines.
		viewHolder.beaconName.setText(beacon.getName().replace(" ", "\n"));
		// A black shadow keeps the text readable over whatever beacon colour the next line sets as
		// the background.
		viewHolder.beaconName.setShadowLayer(1f, 1f, 1f, Color.BLACK);
		viewHolder.beaconName.setBackgroundColor(beacon.getColor());
		// The accuracy of the beacon returned by getClBeacon fills the format argument of the
		// beacon_range string.
		viewHolder.beaconRange.setText(context.getString(R.string.beacon_range, beacon.getClBeacon().getAccuracy()));
	}

	@Override
	public int getItemCount() {
		return mBeacons.size();
	}
}
