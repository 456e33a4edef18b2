/*
 * Phone-number login and verification flow linking a Kii user to a Parse user. The OK button
 * checks the typed number with KiiCloud. A verified, already-existing Kii user is logged in to
 * Parse directly and sent to SplashActivity. Otherwise a Parse user is created, or logged into if
 * the username is taken, and the verification panel is shown. A correct code marks the Parse user
 * verified and opens a RegisterFragment that cannot be cancelled. Its onRegisterClicked callback
 * ends the flow at SplashActivity.
 */
package com.obnono.attendance.activity;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obnono.attendance.R;
import com.obnono.attendance.cloud.KiiCloud;
import com.obnono.attendance.fragment.RegisterFragment;
import com.kii.cloud.storage.KiiUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

public class VerifiyNumberActivity extends AppCompatActivity implements RegisterFragment.RegisterFragmentListener {

    private static final String TAG = VerifiyNumberActivity.class.getSimpleName();

    private Toolbar toolbar;
    private EditText editPhoneNumber;
    private EditText editVerification;
    private LinearLayout number;
    private LinearLayout verification;
    /**
     * One non-cancelable dialog is shared by every request; each request sets its own message
     * before showing it.
     */
    private ProgressDialog loading;
    /**
     * Passed in by the launching screen and used only to prefill the number field.
     */
    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifiy_number);
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            toolbar.setTitle("Verification");
        }
        number = findViewById(R.id.number);
        verification = findViewById(R.id.verification);
        // The verification panel stays hidden until onOkClicked takes the register-or-unverified
        // branch.
        verification.setVisibility(View.INVISIBLE);
        loading = new ProgressDialog(this);
        loading.setIndeterminate(true);
        loading.setCancelable(false);
        loading.setMessage("Loading...");
        editPhoneNumber = findViewById(R.id.verifikasi_edit_nomor);
        editPhoneNumber.setText(phoneNumber);
        editVerification = findViewById(R.id.verifikasi_edit);
    }

    /**
     * Finishing here keeps Back from returning to verification once the user is logged in.
     */
    private void openSplashForDownloadingData() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    public void onResendVerificationCodeClicked(View view) {
        KiiCloud.requestResendVerificationCode(new KiiCloud.KiiCloudCallback<Boolean>() {
            @Override
            public void onPreExecuted() {
                loading.setMessage("Request to resend verification code...");
                loading.show();
            }

            @Override
            public void onPostExecuted(Exception e, KiiCloud.RequestType requestType, Boolean object) {
                loading.dismiss();
                if (e != null) {
                    Log.e(TAG, "Error request to resend verification code, message: " + e.getMessage());
                    Toast.makeText(VerifiyNumberActivity.this, "Error request to resend verification code, message: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(VerifiyNumberActivity.this, "Check your inbox message to view the verification code!", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void onVerifiyClicked(View view) {
        String code = editVerification.getText().toString();
        // Relies on a current Kii user already being set by the earlier number check; the code is
        // sent as typed, even when empty.
        KiiCloud.sendVerificationCode(KiiUser.getCurrentUser(), code, new KiiCloud.KiiCloudCallback<Boolean>() {
            @Override
            public void onPreExecuted() {
                loading.setMessage("Sending verification code...");
                loading.show();
            }

            @Override
            public void onPostExecuted(Exception e, KiiCloud.RequestType requestType, Boolean object) {
                // On success the dialog is left open until the Parse save below finishes, so the
                // user sees one continuous loading state.
                if (e != null) {
                    loading.dismiss();
                    Log.e(TAG, "Error sending verification code, message: " + e.getMessage());
                    Toast.makeText(VerifiyNumberActivity.this, "Error sending verification code, message: " + e.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    // The Parse user that onOkClicked signed up or logged in; this flags it
                    // verified.
                    ParseUser parseUser = ParseUser.getCurrentUser();
                    parseUser.put("verified", true);
                    parseUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException error) {
                            loading.dismiss();
                            if (error != null) {
                                Log.e(TAG, "Error verified user on parse, message: " + error.getMessage());
                                Toast.makeText(VerifiyNumberActivity.this, "Error verified user on parse, message: " + error.getMessage(), Toast.LENGTH_LONG).show();
                            } else {
                                //launch to RegisterFragment
                                FragmentManager fm = getFragmentManager();
                                RegisterFragment registerFragment = new RegisterFragment();
                                // Not cancelable, so the only way out is its listener callback,
                                // onRegisterClicked.
                                registerFragment.setCancelable(false);
                                registerFragment.show(fm, "Register");
                            }
                        }
                    });
                }
            }
        });
    }

    public void onOkClicked(View view) {
        // This local value shadows the phoneNumber field, so the typed text is used here, not the
        // intent extra.
        String phoneNumber = editPhoneNumber.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            Toast.makeText(this, "Masukkan dulu nomor handphone Anda!", Toast.LENGTH_LONG).show();
        } else {
            // The fixed prefix "+62" is prepended to the typed digits, so the user must enter the
            // number without it; a typed "812345" is checked as "+62812345".
            KiiCloud.checkingUserCredential("+62" + phoneNumber, new KiiCloud.KiiCloudCallback<KiiUser>() {

                @Override
                public void onPreExecuted() {
                    loading.setMessage("Checking phone number...");
                    loading.show();
                }

                @Override
                public void onPostExecuted(Exception e, KiiCloud.RequestType requestType, KiiUser kiiUser) {
                    if (e != null) {
                        loading.dismiss();
                        Log.e(TAG, "Error checking phone number, message: " + e.getMessage());
                        Toast.makeText(VerifiyNumberActivity.this, "Error checking phone number, message: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    } else {
                        /***
                         * - Jika Kii BUKAN registrasi dan nomor sudah diverifikasi, maka login parse
                         * - Jika Kii hasil registrasi atau BELUM diverifikasi, maka registrasi parse dan diminta untuk melakukan verifikasi
                         */
                        if (requestType != KiiCloud.RequestType.REGISTER && kiiUser.getBoolean("verified", false)) {
                            // The Parse password is the fixed string followed by the Kii phone;
                            // the sign-up below builds it the same way, and the two must stay
                            // identical or login fails.
                            ParseUser.logInInBackground(kiiUser.getUsername(), "com.obnono.attendance" + kiiUser.getPhone(), new LogInCallback() {
                                @Override
                                public void done(ParseUser parseUser, ParseException error) {
                                    loading.dismiss();
                                    if (error != null) {
                                        Log.e(TAG, "Error logging in on parse, message: " + error.getMessage());
                                        Toast.makeText(VerifiyNumberActivity.this, "Error logging in on parse, message: " + error.getMessage(), Toast.LENGTH_LONG).show();
                                    } else {
                                        openSplashForDownloadingData();
                                    }
                                }
                            });
                        } else {
                            // The panels switch right away, before Parse sign-up completes, so the
                            // verification input is shown even if sign-up later fails.
                            number.setVisibility(View.INVISIBLE);
                            verification.setVisibility(View.VISIBLE);
                            ParseUser parseUser = new ParseUser();
                            parseUser.setUsername(kiiUser.getUsername());
                            parseUser.setPassword("com.obnono.attendance" + kiiUser.getPhone());
                            parseUser.put("phone", kiiUser.getPhone());
                            // Stays false until onVerifiyClicked accepts a code and saves true.
                            parseUser.put("verified", false);
                            parseUser.signUpInBackground(new SignUpCallback() {
                                @Override
                                public void done(ParseException error) {
                                    if (error != null && error.getCode() == ParseException.USERNAME_TAKEN) {
                                        // Signed up before but left unverified: log in to that user instead.
                                        ParseUser.logInInBackground(kiiUser.getUsername(), "com.obnono.attendance" + kiiUser.getPhone(), new LogInCallback() {
                                            @Override
                                            public void done(ParseUser parseUser, ParseException error) {
                                                loading.dismiss();
                                                if (error != null) {
                                                    Log.e(TAG, "Error logging in on parse, message: " + error.getMessage());
                                                    Toast.makeText(VerifiyNumberActivity.this, "Error logging in on parse, message: " + error.getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                        // The return skips the generic error toast below. A
                                        // successful fallback login shows nothing more, because
                                        // the verification panel is already visible.
                                        return;
                                    }
                                    // Reached on success or on any error other than
                                    // USERNAME_TAKEN.
                                    loading.dismiss();
                                    if (error != null) {
                                        Log.e(TAG, "Error registering on parse, message: " + error.getMessage());
                                        Toast.makeText(VerifiyNumberActivity.this, "Error registering ATTENDANCE, message: " + error.getMessage(), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(VerifiyNumberActivity.this, "Registering ATTENDANCE success", Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onRegisterClicked(int unitIndex, ParseObject group) {
        openSplashForDownloadingData();
    }
}
