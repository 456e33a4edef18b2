/*
 * Shows one image in a scrollable dialog, with a close icon drawn over it. Picasso loads the image
 * from the URL passed in the arguments under IMAGE_URL. onCreate reads that URL, and
 * onCreateDialog builds the view tree in code and keeps the new dialog in a field, which the close
 * icon's listener dismisses.
 */
package com.obnono.attendance.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.obnono.attendance.R;
import com.squareup.picasso.Picasso;

public class ImageViewerFragment extends DialogFragment {

    /**
     * Argument key under which callers put the image URL; onCreate reads it back.
     */
    public static final String IMAGE_URL = "image_url";
    String imageNotification;
    AlertDialog dialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance across configuration changes, so imageNotification and dialog keep
        // their values.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Stays null when the fragment was created without arguments.
            imageNotification = args.getString(IMAGE_URL);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        ScrollView view = new ScrollView(getActivity());
        RelativeLayout mainLayout = new RelativeLayout(getActivity());
        RelativeLayout closeLayout = new RelativeLayout(getActivity());
        closeLayout.setBackgroundResource(android.R.color.black);
        ImageView close = new ImageView(getActivity());
        close.setBackgroundResource(android.R.drawable.ic_delete);
        close.setClickable(true);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is read when the icon is clicked, by which time onCreateDialog has
                // stored the dialog in it.
                dialog.dismiss();
            }
        });
        closeLayout.addView(close);
        ImageView imageView = new ImageView(getActivity());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);

        // fit() waits until imageView has been measured, and centerInside then scales the picture
        // to lie within it; the placeholder shows until loading ends.
        Picasso.with(getActivity())
                .load(imageNotification)
                .placeholder(R.drawable.placeholder)
                .fit()
                .centerInside()
                .into(imageView);

        mainLayout.addView(imageView);
        // Added after the image and given no layout rules, so it sits at the top-left and is drawn
        // above the image.
        mainLayout.addView(closeLayout);
        view.addView(mainLayout);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        dialog = builder.show();

        return dialog;
    }


}
