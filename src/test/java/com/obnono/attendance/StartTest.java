/*
 * Gives the shadowed telephony service a line number, starts the splash and checks it goes on to
 * the number screen, which, built from the splash's intent, shows that number in its field.
 */
package com.obnono.attendance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.obnono.attendance.activity.SplashActivity;
import com.obnono.attendance.activity.VerifiyNumberActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts and, with nobody signed in, asks for the device's phone number. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensNumberScreenWithDeviceNumber() {
        Context app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, so whichever step reads the device number finds it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("81234567890");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(VerifiyNumberActivity.class.getName(), next.getComponent().getClassName());

        // Built from the splash's own intent, so whatever it carries reaches the number screen as
        // in a real start.
        VerifiyNumberActivity number = Robolectric.buildActivity(VerifiyNumberActivity.class, next).setup().get();
        assertEquals("81234567890", ((EditText) number.findViewById(R.id.verifikasi_edit_nomor)).getText().toString());
    }
}
