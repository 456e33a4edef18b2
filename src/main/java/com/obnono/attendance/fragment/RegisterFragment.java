/*
 * Collects a user's name, group and unit in a dialog and saves them on the current Parse user.
 * onCreateDialog builds the dialog and starts a background query for Group objects. Each result
 * becomes a radio button whose id is its list index, and the Group is stored under that index in
 * parseObjectMap. onStart rebinds the Register button to the same handler. On valid input the
 * handler saves with saveEventually, tells the hosting activity through RegisterFragmentListener
 * and closes the dialog.
 */
package com.obnono.attendance.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.obnono.attendance.R;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterFragment extends DialogFragment {

    /**
     * Implemented by the hosting activity to learn the chosen unit position and Group once
     * registration completes.
     */
    public interface RegisterFragmentListener {
        void onRegisterClicked(int unitPos, ParseObject group);
    }


    private EditText editName;

    private ProgressBar loading;
    private RadioGroup radioGroup;
    private Spinner spinnerUnit;
    /**
     * Maps a radio button id to its Group object; populateRadioGroup fills it when the query
     * returns.
     */
    private Map<Integer, ParseObject> parseObjectMap;
    /**
     * Unit names from R.array.entry_unit, indexed by the spinner's selected position.
     */
    private String[] arrayUnit;

    private RegisterFragmentListener callback;
    /**
     * Kept in a field so onStart can run the same handler from its own button listener.
     */
    private DialogInterface.OnClickListener onRegister;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh map for each dialog built; it stays empty until the group query succeeds.
        parseObjectMap = new HashMap<>();

        final Activity activity = getActivity();
        arrayUnit = activity.getResources().getStringArray(R.array.entry_unit);
        // callback stays null when the activity does not implement the interface.
        if(activity instanceof RegisterFragmentListener) {
            callback = (RegisterFragmentListener) activity;
        }

        // Built non-cancelable, so back presses and outside touches leave it open until
        // registration completes.
        AlertDialog.Builder registerBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Completing registration")
                .setPositiveButton("Register", onRegister = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String name = editName.getText().toString();
                int groupId = radioGroup.getCheckedRadioButtonId();
                int unitId = spinnerUnit.getSelectedItemPosition();

                // Checks run in order, and the first failure only shows a toast. For example, name
                // "Ana" with no group checked gives groupId View.NO_ID (-1), so the toast is
                // "Select a group!" and the spinner is never checked.
                if (TextUtils.isEmpty(name)) {
                    Toast.makeText(activity, "Name is empty!", Toast.LENGTH_LONG).show();
                } else if (groupId == View.NO_ID) {
                    Toast.makeText(activity, "Select a group!", Toast.LENGTH_LONG).show();
                } else if (unitId == Spinner.INVALID_POSITION) {
                    Toast.makeText(activity, "Select a unit!", Toast.LENGTH_LONG).show();
                } else {
                    // Button ids equal list indices, so a checked id n maps to the nth Group the
                    // query returned.
                    ParseObject group = parseObjectMap.get(groupId);
                    Toast.makeText(getActivity(), "Registration complete...", Toast.LENGTH_LONG)
                            .show();

                    ParseUser user = ParseUser.getCurrentUser();
                    user.put("name", name);
                    user.put("GroupId", group);
                    user.put("unit", arrayUnit[unitId]);
                    // Parse keeps the change and sends it when a connection is available, so the
                    // dialog closes without waiting for the server.
                    user.saveEventually();

                    callback.onRegisterClicked(unitId, group);
                    dismiss();


                }
            }
        }).setCancelable(false);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.fragment_register, null);

        loading = layout.findViewById(R.id.register_loading);
        radioGroup = layout.findViewById(R.id.register_radio_group);
        spinnerUnit = layout.findViewById(R.id.register_spinner_unit);
        editName = layout.findViewById(R.id.register_edit_name);

        // The query starts before the dialog is shown; until it returns, the radio group has no
        // buttons.
        populateRadioGroup();
        registerBuilder.setView(layout);
        return registerBuilder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button runs onRegister without closing the dialog, so a refused entry can be
        // corrected; onRegister dismisses it once the registration is done.
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegister.onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
            }
        });
    }

    private void populateRadioGroup() {

        ParseQuery<ParseObject> groupQuery = ParseQuery.getQuery("Group");
        groupQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Hidden before the activity check, so the progress bar stops whether the query
                // failed, succeeded or the dialog was already closed.
                loading.setVisibility(View.INVISIBLE);
                // A dialog closed before the query returns has no activity left to build views in.
                if (getActivity() == null) return;
                if (e != null) {
                    Toast.makeText(getActivity(), "Error populating group and unit, message: " + e
                            .getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    radioGroup.setVisibility(View.VISIBLE);
                    int i = 0;
                    for (ParseObject group : list) {
                        RadioButton radioButton = new RadioButton(getActivity());
                        // Ids start at 0 and follow list order: with three groups the buttons get
                        // ids 0, 1 and 2, matching the keys put into parseObjectMap.
                        radioButton.setId(i);
                        radioButton.setText(group.getString("name"));
                        radioGroup.addView(radioButton, i);


                        parseObjectMap.put(i, group);
                        i++;
                    }
                }
            }
        });
    }


}
