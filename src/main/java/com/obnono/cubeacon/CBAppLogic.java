/*
 * Builds the Foreground listener that switches scanning between modes: coming to the foreground
 * ranges CBApp's ranging region and starts monitoring, while going to the background stops ranging
 * only, so monitoring goes on at the background scan period.
 */
package com.obnono.cubeacon;

import android.app.Application;
import android.content.Context;

/**
 * Ranging and monitoring while the app is in the foreground, monitoring alone in the background.
 */
final class CBAppLogic {

    static Foreground.Listener initBackgroundOrForegroundChecker(Context context) {
        Foreground.init((Application) context.getApplicationContext());
        return new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                CBApp app = CBApp.getInstance();
                app.cubeacon.startRanging(app.regionRanging);
                app.cubeacon.startMonitoring();
            }

            @Override
            public void onBecameBackground() {
                CBApp.getInstance().cubeacon.stopRanging();
            }
        };
    }
}
