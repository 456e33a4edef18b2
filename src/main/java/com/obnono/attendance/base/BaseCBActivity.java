/*
 * Gives beacon-aware screens built on CBActivity the same setup as BaseActivity: the subclass's
 * layout, an optional toolbar as the action bar, and one spinner dialog for showLoading and
 * hideLoading. It also adds setActionBarSubtitle. The toolbar setters need the layout to contain a
 * view with id toolbar.
 */
package com.obnono.attendance.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.obnono.attendance.R;
import com.obnono.cubeacon.CBActivity;

/**
 * Base of CBActivity.
 */
public abstract class BaseCBActivity extends CBActivity {

    private ProgressDialog loading;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutResource());

        toolbar = findViewById(R.id.toolbar);

        // Without a toolbar in the layout, action-bar setup is skipped and the title, subtitle and
        // icon setters have nothing to act on.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        // The user can't cancel the spinner; only hideLoading closes it.
        loading.setCancelable(false);
        // The default text is set only here. showLoading() keeps the last message, so after
        // showLoading(String) the no-argument form repeats that text.
        loading.setMessage("Loading...");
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
        loading.show();
    }

    protected void hideLoading() {
        loading.dismiss();
    }

    protected void setActionBarTitle(String title) {
        toolbar.setTitle(title);
    }

    protected void setActionBarSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    protected void setActionBarIcon(int iconRes) {
        toolbar.setNavigationIcon(iconRes);
    }

}
