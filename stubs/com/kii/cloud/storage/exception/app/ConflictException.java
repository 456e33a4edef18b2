/*
 * Stand-in for the Kii sign-in service (see com.kii.cloud.storage.Kii): KiiUser.register refuses a
 * taken name with this.
 */
package com.kii.cloud.storage.exception.app;

public class ConflictException extends Exception {

    public enum Reason {USER_ALREADY_EXISTS}

    private final Reason reason;

    public ConflictException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}
