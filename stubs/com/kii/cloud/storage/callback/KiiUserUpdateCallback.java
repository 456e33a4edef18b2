/*
 * Stand-in for the Kii sign-in service (see com.kii.cloud.storage.Kii): answers KiiUser.update.
 */
package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiUser;

public interface KiiUserUpdateCallback {

    void onUpdateCompleted(KiiUser user, Exception exception);
}
