/*
 * Stand-in for the Kii sign-in service (see Kii). Users are kept in memory; a taken name is refused
 * with ConflictException, the password is checked at logIn, and each verification code is a random
 * one that is "sent" by writing it to the Android log (tag KiiUser). Callbacks arrive on the main
 * thread, after the call has returned.
 */
package com.kii.cloud.storage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.kii.cloud.storage.callback.KiiUserCallBack;
import com.kii.cloud.storage.callback.KiiUserUpdateCallback;
import com.kii.cloud.storage.exception.app.ConflictException;

import java.security.SecureRandom;
import java.util.HashMap;

public class KiiUser {

    private static final String TAG = "KiiUser";
    private static final HashMap<String, KiiUser> users = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static KiiUser currentUser;
    private static int token;

    private final String username;
    private final String phone;
    private final HashMap<String, Object> fields = new HashMap<>();
    private String password;
    private String verificationCode;

    public static class Builder {
        private final String username;
        private String phone;

        Builder(String username) {
            this.username = username;
        }

        public Builder withPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public KiiUser build() {
            return new KiiUser(username, phone);
        }
    }

    private KiiUser(String username, String phone) {
        this.username = username;
        this.phone = phone;
    }

    public static Builder builderWithName(String username) {
        return new Builder(username);
    }

    public static KiiUser getCurrentUser() {
        return currentUser;
    }

    public static void logOut() {
        currentUser = null;
    }

    public String getUsername() {
        return username;
    }

    public String getPhone() {
        return phone;
    }

    public void set(String key, Object value) {
        fields.put(key, value);
    }

    public boolean getBoolean(String key, boolean fallback) {
        Object value = fields.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    public void register(final KiiUserCallBack callback, String password) {
        final int t = ++token;
        synchronized (users) {
            if (users.containsKey(username)) {
                final Exception e = new ConflictException(ConflictException.Reason.USER_ALREADY_EXISTS,
                        "User " + username + " already exists");
                post(new Runnable() {
                    public void run() {
                        callback.onRegisterCompleted(t, KiiUser.this, e);
                    }
                });
                return;
            }
            this.password = password;
            users.put(username, this);
        }
        currentUser = this;
        sendVerificationCode();
        post(new Runnable() {
            public void run() {
                callback.onRegisterCompleted(t, KiiUser.this, null);
            }
        });
    }

    public static void logIn(final KiiUserCallBack callback, String username, String password) {
        final int t = ++token;
        final KiiUser user;
        synchronized (users) {
            user = users.get(username);
        }
        if (user == null || !user.password.equals(password)) {
            post(new Runnable() {
                public void run() {
                    callback.onLoginCompleted(t, null, new Exception("Wrong username or password"));
                }
            });
            return;
        }
        currentUser = user;
        post(new Runnable() {
            public void run() {
                callback.onLoginCompleted(t, user, null);
            }
        });
    }

    public static void requestResendPhoneVerificationCode(final KiiUserCallBack callback) {
        final int t = ++token;
        final Exception e = currentUser == null ? new IllegalStateException("No user is logged in") : null;
        if (currentUser != null) {
            currentUser.sendVerificationCode();
        }
        post(new Runnable() {
            public void run() {
                callback.onRequestResendPhoneVerificationCodeCompleted(t, e);
            }
        });
    }

    public void verifyPhone(final KiiUserCallBack callback, String code) {
        final int t = ++token;
        final Exception e = verificationCode != null && verificationCode.equals(code) ? null
                : new IllegalArgumentException("Wrong verification code");
        if (e == null) {
            verificationCode = null;
        }
        post(new Runnable() {
            public void run() {
                callback.onVerifyPhoneCompleted(t, e);
            }
        });
    }

    /**
     * The user stored at register is this very object, so there is nothing newer to read.
     */
    public void refresh(final KiiUserCallBack callback) {
        final int t = ++token;
        final Exception e;
        synchronized (users) {
            e = users.get(username) == this ? null : new IllegalStateException("User " + username + " is not registered");
        }
        post(new Runnable() {
            public void run() {
                callback.onRefreshCompleted(t, e);
            }
        });
    }

    /**
     * identityData (a new name, phone or e-mail) is not kept by this stand-in; callers pass null.
     */
    public void update(Object identityData, UserFields userFields, final KiiUserUpdateCallback callback) {
        // Merges the fields at once and always reports success with a null error, unlike Kii's
        // update, which sends them to the server and can fail.
        fields.putAll(userFields.values);
        post(new Runnable() {
            public void run() {
                callback.onUpdateCompleted(KiiUser.this, null);
            }
        });
    }

    private void sendVerificationCode() {
        verificationCode = String.format("%06d", random.nextInt(1000000));
        Log.i(TAG, "SMS to " + phone + ": your verification code is " + verificationCode);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
