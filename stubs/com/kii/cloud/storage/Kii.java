/*
 * Stand-in for the Kii sign-in service, whose SDK no registry serves: users live in this process's
 * memory (see KiiUser), so there is no app to sign in to and nothing here is kept.
 */
package com.kii.cloud.storage;

import android.content.Context;

public class Kii {

    public enum Site {SG}

    public static void initialize(Context context, String appId, String appKey, Site site) {
    }
}
