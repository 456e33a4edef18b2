/*
 * Stand-in for the Kii sign-in service (see com.kii.cloud.storage.Kii): each KiiUser call answers
 * through one of these, on the main thread.
 */
package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiUser;

public abstract class KiiUserCallBack {

    public void onRegisterCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onLoginCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onRequestResendPhoneVerificationCodeCompleted(int token, Exception exception) {
    }

    public void onVerifyPhoneCompleted(int token, Exception exception) {
    }

    public void onRefreshCompleted(int token, Exception exception) {
    }
}
