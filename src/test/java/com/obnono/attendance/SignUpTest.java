/*
 * Drives the phone-number sign-up screens end to end: typing a number, the SMS code that the Kii
 * stub writes to the log, and the registration dialog, checking toasts, the Kii user and the Parse
 * user as the server returns it. Helpers press buttons by their position in a panel, read the
 * newest code back from the log, and wait on toasts, fragments or server fields, because sign-up,
 * log-in and saving all answer later on the main thread. Each test opens a new number screen and
 * uses its own number.
 */
package com.obnono.attendance;

import static com.obnono.attendance.Backend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.kii.cloud.storage.KiiUser;
import com.obnono.attendance.activity.SplashActivity;
import com.obnono.attendance.activity.VerifiyNumberActivity;
import com.obnono.attendance.fragment.RegisterFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A new user from the phone number through the SMS code to the registration dialog. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
    /**
     * Taken from Backend.newNumber for each test instance; the tests expect it to be unregistered,
     * since its sign-up must succeed.
     */
    private final String number = Backend.newNumber();
    private VerifiyNumberActivity activity;

    @Before
    public void openNumberScreen() {
        activity = Robolectric.buildActivity(VerifiyNumberActivity.class).setup().get();
    }

    /**
     * Clicks the child at index button of a panel, so a reordered layout changes which button is
     * pressed.
     */
    private void press(int panel, int button) {
        ((ViewGroup) activity.findViewById(panel)).getChildAt(button).performClick();
    }

    private void enterNumber(String phone) {
        ((EditText) activity.findViewById(R.id.verifikasi_edit_nomor)).setText(phone);
        // Child 1 of the number panel submits the number.
        press(R.id.number, 1);
    }

    private void signUp() {
        enterNumber(number);
        // Sign-up counts as done only once its success toast is the latest one.
        await("the Parse sign-up", () -> "Registering ATTENDANCE success".equals(ShadowToast.getTextOfLatestToast()));
    }

    private List<ShadowLog.LogItem> codes() {
        // Every verification code the KiiUser stub has sent, in order, as it logs each under its
        // own tag.
        return ShadowLog.getLogsForTag("KiiUser");
    }

    private void enterCode(String code) {
        ((EditText) activity.findViewById(R.id.verifikasi_edit)).setText(code);
        press(R.id.verification, 1);
    }

    private String lastCode() {
        String message = codes().get(codes().size() - 1).msg;
        // The stub ends each message with the six-digit code, so the last six characters of the
        // newest message are the current code.
        return message.substring(message.length() - 6);
    }

    private RegisterFragment verify() {
        enterCode(lastCode());
        // The dialog appears only after a good code, as a fragment tagged Register.
        await("the registration dialog", () -> activity.getFragmentManager().findFragmentByTag("Register") != null);
        return (RegisterFragment) activity.getFragmentManager().findFragmentByTag("Register");
    }

    private JSONObject serverUser() {
        return Backend.request("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null);
    }

    private void pressRegister(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued work lets whatever the click posted finish before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void okSignsUpNewNumberAndRefusesEmptyOne() throws Exception {
        enterNumber("");
        // An empty number is refused with a toast and no sign-up starts.
        assertEquals("Masukkan dulu nomor handphone Anda!", ShadowToast.getTextOfLatestToast());

        signUp();
        // After sign-up the number panel hides and the code panel shows; Kii's username has 62 in
        // front and Parse stores the phone with +62.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.number).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verification).getVisibility());
        assertEquals("62" + number, KiiUser.getCurrentUser().getUsername());
        JSONObject user = serverUser();
        assertEquals("+62" + number, user.getString("phone"));
        // No code has been entered yet, so the server still has verified false.
        assertFalse(user.getBoolean("verified"));
    }

    @Test
    public void okLogsVerifiedNumberInAndOpensSplash() {
        signUp();
        verify();
        // Only Parse is signed out, so the same number must now take the log-in path.
        ParseUser.logOut();

        activity = Robolectric.buildActivity(VerifiyNumberActivity.class).setup().get();
        enterNumber(number);
        await("the Parse log-in", () -> ParseUser.getCurrentUser() != null);
        // The splash starts after the log-in answers, so it is awaited before being read.
        await("the splash", () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("62" + number, ParseUser.getCurrentUser().getUsername());
    }

    @Test
    public void resendSendsNewCode() {
        signUp();
        // Counted before the resend, so exactly one new code is expected.
        int sent = codes().size();
        // Child 2 of the verification panel is the resend button.
        press(R.id.verification, 2);
        await("the resend", () -> "Check your inbox message to view the verification code!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent + 1, codes().size());
        // The stub replaces its code on resend, so only the newest one verifies.
        verify();
    }

    @Test
    public void verifyRefusesWrongCodeAndMarksBothUsersVerified() throws Exception {
        signUp();
        String code = lastCode();
        // 000000 unless that happens to be the real code, so the entered code always differs from
        // it.
        enterCode(code.equals("000000") ? "111111" : "000000");
        await("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("Error sending verification code"));
        // A refused code opens no dialog and leaves the Kii user without the verified field.
        assertNull(activity.getFragmentManager().findFragmentByTag("Register"));
        assertFalse(KiiUser.getCurrentUser().getBoolean("verified", false));

        // Coming back unverified: the number is on Parse already, so it signs in to be verified.
        ParseUser.logOut();
        // A new screen, as when the app is opened again.
        activity = Robolectric.buildActivity(VerifiyNumberActivity.class).setup().get();
        enterNumber(number);
        await("the Parse log-in", () -> ParseUser.getCurrentUser() != null);
        // The Register dialog appears only once the code is accepted.
        assertNotEquals(null, verify());
        assertTrue(KiiUser.getCurrentUser().getBoolean("verified", false));
        // Verifying marks both the Kii user and the Parse user on the server.
        assertTrue(serverUser().getBoolean("verified"));
    }

    @Test
    public void registrationSavesNameGroupAndUnit() throws Exception {
        // The number makes the group name unique to this test, so its button can be found among
        // other groups.
        String groupName = "Room " + number;
        String groupId = Backend.createGroup(groupName, "e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2, "#2E7D32");
        signUp();
        // A dialog gone before its groups arrive: the query answers a fragment that is detached.
        RegisterFragment gone = new RegisterFragment();
        gone.show(activity.getFragmentManager(), "Gone");
        activity.getFragmentManager().executePendingTransactions();
        // Kept before dismiss, since the dialog is gone afterwards.
        View loading = gone.getDialog().findViewById(R.id.register_loading);
        gone.dismiss();
        activity.getFragmentManager().executePendingTransactions();
        // Once the loading view turns invisible, the groups query has answered the dismissed
        // fragment; reaching here shows that answer did not crash.
        await("the gone dialog's groups", () -> loading.getVisibility() == View.INVISIBLE);

        AlertDialog dialog = (AlertDialog) verify().getDialog();
        RadioGroup groups = (RadioGroup) dialog.findViewById(R.id.register_radio_group);
        // The radio group shows only once the groups have loaded.
        await("the groups", () -> groups.getVisibility() == View.VISIBLE);

        pressRegister(dialog);
        // The name is checked before the group, and the dialog stays open after either refusal.
        assertEquals("Name is empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.register_edit_name)).setText("Budi");
        pressRegister(dialog);
        assertEquals("Select a group!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        for (int i = 0; i < groups.getChildCount(); i++) {
            // Group buttons are matched by their text, as their IDs are not known here.
            if (((RadioButton) groups.getChildAt(i)).getText().equals(groupName)) groups.check(groups.getChildAt(i).getId());
        }
        Spinner units = (Spinner) dialog.findViewById(R.id.register_spinner_unit);
        // The unit spinner lists exactly the entries of the entry_unit array.
        assertEquals(activity.getResources().getStringArray(R.array.entry_unit).length, units.getCount());
        units.setSelection(2);
        pressRegister(dialog);
        // A complete form closes the dialog and opens the splash at once, but the save reaches the
        // server later, so the test waits for the unit field.
        assertFalse(dialog.isShowing());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        await("the saved registration", () -> serverUser().has("unit"));
        JSONObject user = serverUser();
        assertEquals("Budi", user.getString("name"));
        // GroupId is stored as a pointer whose objectId is the group's ID.
        assertEquals(groupId, user.getJSONObject("GroupId").getString("objectId"));
        assertEquals(activity.getResources().getStringArray(R.array.entry_unit)[2], user.getString("unit"));
    }
}
