/*
 * Gives every screen built on it a shared onCreate that sets the subclass's layout, installs the
 * toolbar as the action bar when the layout has one, and prepares one spinner dialog. Subclasses
 * call showLoading and hideLoading around long work. The toolbar setters need the layout to
 * contain a view with id toolbar.
 */
package com.obnono.attendance.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.obnono.attendance.R;

/**
 * Base of AppCompatActivity.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog loading;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLayoutResource is called during onCreate, so its value can't depend on state that a
        // subclass sets later.
        setContentView(getLayoutResource());

        toolbar = findViewById(R.id.toolbar);

        // Layouts without a toolbar skip action-bar setup, and setActionBarTitle and
        // setActionBarIcon then have no toolbar to act on.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        // Back cannot dismiss the dialog; only hideLoading closes it.
        loading.setCancelable(false);
    }

    /**
     * Provide layout resource to set as ContentView.
     *
     * @return Layout Resource of Activity.
     */
    protected abstract int getLayoutResource();

    protected void showLoading(String message) {
        loading.setMessage(message);
        loading.show();
    }

    protected void showLoading() {
        // Resets the message on every call, so text from an earlier showLoading(String) doesn't
        // carry over.
        loading.setMessage("Loading...");
        loading.show();
    }

    protected void hideLoading() {
        loading.dismiss();
    }

    protected void setActionBarTitle(String title) {
        toolbar.setTitle(title);
    }

    protected void setActionBarIcon(int iconRes) {
        toolbar.setNavigationIcon(iconRes);
    }

}
