/*
 * Stand-in for the Kii sign-in service (see Kii): the fields that KiiUser.update writes.
 */
package com.kii.cloud.storage;

import java.util.HashMap;

public class UserFields {

    final HashMap<String, Object> values = new HashMap<>();

    public void set(String key, Object value) {
        values.put(key, value);
    }
}
