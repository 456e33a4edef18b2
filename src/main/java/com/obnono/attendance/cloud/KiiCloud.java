/*
 * Wraps the Kii Cloud user API into phone-number sign-up, login and SMS verification, reporting
 * each step through KiiCloudCallback. Every public method calls onPreExecuted first, then exactly
 * one onPostExecuted from a Kii completion callback, tagged with the RequestType of the step that
 * produced the result. The expected order is checkingUserCredential to register or log in, then
 * sendVerificationCode with the code the user received, with requestResendVerificationCode
 * available in between. A successful verification continues into setUserVerified, which sets the
 * user's "verified" field. Credential calls pass a KiiUser as the result, and verification calls
 * pass a Boolean.
 */
package com.obnono.attendance.cloud;

import com.kii.cloud.storage.KiiUser;
import com.kii.cloud.storage.UserFields;
import com.kii.cloud.storage.callback.KiiUserCallBack;
import com.kii.cloud.storage.callback.KiiUserUpdateCallback;
import com.kii.cloud.storage.exception.app.ConflictException;

public class KiiCloud {

    /**
     * REGISTER and LOGIN tag checkingUserCredential results, VERIFICATION a failed code check,
     * VERIFIED the outcome of marking the user, and REQUEST_VERIFICATION a resend.
     */
    public enum RequestType {REGISTER, LOGIN, VERIFICATION, VERIFIED, REQUEST_VERIFICATION}

    /**
     * On failure the exception argument is non-null and the result is null or FALSE.
     */
    public interface KiiCloudCallback<T> {

        void onPreExecuted();

        void onPostExecuted(Exception exception, RequestType requestType, T object);


    }

    /**
     * Registers first and falls back to login only when the username already exists, so one call
     * serves both new and returning users.
     */
    public static void checkingUserCredential(final String phoneNumber, final KiiCloudCallback callback) {
        callback.onPreExecuted();

        // Built from the phone number so login can rebuild the same password later; the register
        // and login calls below must both use this value.
        final String password = "com.obnono.attendance" + phoneNumber;

        // The username is the phone number with every '+' removed, so "+12345" becomes "12345",
        // while the phone field keeps the '+'.
        KiiUser.Builder builder = KiiUser.builderWithName(phoneNumber.replace("+", ""));
        builder.withPhone(phoneNumber);
        KiiUser user = builder.build();
        // New accounts start unverified; setUserVerified changes this field after a successful
        // phone check.
        user.set("verified", false);

        user.register(new KiiUserCallBack() {
            @Override
            public void onRegisterCompleted(int token, KiiUser kiiUser, Exception e) {

                if (e != null) {
                    //When exception occurred on register
                    if (e instanceof ConflictException) {
                        ConflictException ce = (ConflictException) e;
                        // Only an existing username leads to login; any other conflict is reported
                        // as a REGISTER failure.
                        if (ce.getReason() == ConflictException.Reason.USER_ALREADY_EXISTS) {
                            //if an ID is already used,try to login with the account.

                            KiiUser.logIn(new KiiUserCallBack() {
                                // The login outcome is tagged LOGIN either way, and the user
                                // object is passed only on success.
                                @Override
                                public void onLoginCompleted(int i, KiiUser kiiUser, Exception e) {
                                    if (e != null) {
                                        //Handle error
                                        callback.onPostExecuted(e, RequestType.LOGIN, null);
                                    } else
                                        callback.onPostExecuted(null, RequestType.LOGIN, kiiUser);
                                }
                            }, phoneNumber.replace("+", ""), password);

                        } else {
                            //Handle error other than USER_ALREADY_EXISTS occurred
                            callback.onPostExecuted(e, RequestType.REGISTER, null);
                        }
                    } else {
                        //Handle error other than ConflictException
                        // occurred the exception in register (status is bad request or something else )
                        callback.onPostExecuted(e, RequestType.REGISTER, null);
                    }
                } else {
                    //Successfully registered and logged-in
                    callback.onPostExecuted(null, RequestType.REGISTER, kiiUser);
                }
            }
        }, password);
    }

    /**
     * Takes no user argument; the result is TRUE exactly when Kii reports no exception.
     */
    public static void requestResendVerificationCode(final KiiCloudCallback<Boolean> callback) {
        callback.onPreExecuted();
        KiiUser.requestResendPhoneVerificationCode(new KiiUserCallBack() {
            @Override
            public void onRequestResendPhoneVerificationCodeCompleted(int token, Exception e) {
                if (e != null) {
                    // Some error occurred
                    // Exception can be determined by e.
                    callback.onPostExecuted(e, RequestType.REQUEST_VERIFICATION, Boolean.FALSE);
                } else {
                    //Success if there is no exception.
                    callback.onPostExecuted(null, RequestType.REQUEST_VERIFICATION, Boolean.TRUE);
                }
            }
        });
    }

    /**
     * A rejected code reports VERIFICATION with FALSE. An accepted code reports nothing here and
     * continues to setUserVerified, so the caller's only success result is VERIFIED.
     */
    public static void sendVerificationCode(final KiiUser user, final String verificationCode, final KiiCloudCallback<Boolean> callback) {
        callback.onPreExecuted();
        user.verifyPhone(new KiiUserCallBack() {
            @Override
            public void onVerifyPhoneCompleted(int token, Exception e) {
                if (e != null) {
                    callback.onPostExecuted(e, RequestType.VERIFICATION, Boolean.FALSE);
                } else {
                    // Verification was succeeded.
                    setUserVerified(callback);
                }
            }
        }, verificationCode);
    }

    /**
     * Refreshes the current user and marks it as verified if it is not yet.
     */
    private static void setUserVerified(final KiiCloudCallback<Boolean> callback) {
        // Takes the logged-in user from KiiUser, not the user passed to sendVerificationCode.
        final KiiUser user = KiiUser.getCurrentUser();

        // Refreshes first, so the "verified" check below reads the values just fetched from the
        // server.
        user.refresh(new KiiUserCallBack() {
            @Override
            public void onRefreshCompleted(int token, Exception e) {

                // A refresh failure stops the flow, so the user is not updated.
                if (e != null) {

                    callback.onPostExecuted(e, RequestType.VERIFIED, Boolean.FALSE);

                } else {
                    // In order to use this "user" instance to update user's data,
                    // follow steps 1 - 3
                    // Just mark user as a verified to approve attendance later.
                    if (!user.getBoolean("verified", false)) {

                        // 1. Make UserFields object
                        UserFields fields = new UserFields();

                        // 2. Set the key-value pairs
                        fields.set("verified", true);

                        // 3. call update() method of KiiUser instance.
                        user.update(null, fields, new KiiUserUpdateCallback() {

                            @Override
                            public void onUpdateCompleted(final KiiUser loggedInUser,
                                                          Exception e) {

                                if (e != null) {

                                    // Failed to update with exception e

                                    callback.onPostExecuted(e, RequestType.VERIFIED, Boolean.FALSE);

                                } else {

                                    // Succeeded to update
                                    callback.onPostExecuted(null, RequestType.VERIFIED, Boolean.TRUE);
                                }
                            }
                        });
                    } else {
                        // Already verified
                        callback.onPostExecuted(null, RequestType.VERIFIED, Boolean.TRUE);
                    }
                }
            }
        });
    }

}
