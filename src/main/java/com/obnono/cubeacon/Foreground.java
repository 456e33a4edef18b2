/*
 * Counts resumed activities through the app's lifecycle callbacks and tells listeners when the app
 * starts and stops showing. A resume marks the app foreground at once; a pause posts a delayed
 * check that declares background only if nothing has resumed by then, and any later resume or
 * pause cancels the pending check.
 */
package com.obnono.cubeacon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether any activity of the app is showing. The app goes to the background only when no
 * activity resumes within CHECK_DELAY of the last pause, so moving between activities is no change.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private static final long CHECK_DELAY = 500;
    private static Foreground instance;

    /**
     * Copy-on-write lets a listener add or remove listeners while the others are being called.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean foreground = false;
    /**
     * The number of activities resumed and not yet paused.
     */
    private int resumed = 0;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (foreground && resumed == 0) {
                foreground = false;
                CBAppLogger.i("App went background");
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        }
    };

    static void init(Application application) {
        // Each call makes a new instance and registers it; listeners of an earlier instance are
        // not carried over.
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static Foreground get() {
        return instance;
    }

    public static boolean isForeground() {
        // False before init, since there is no instance yet.
        return instance != null && instance.foreground;
    }

    public static boolean isBackground() {
        return !isForeground();
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        // Cancelling the check keeps the pause just before this resume from declaring background,
        // for example when moving from one activity to the next within 500 ms.
        handler.removeCallbacks(check);
        if (!foreground) {
            foreground = true;
            CBAppLogger.i("App went foreground");
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
        // Removing first keeps a single pending check, timed from the latest pause.
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
