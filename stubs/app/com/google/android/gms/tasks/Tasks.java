// Stand-in for the Play services task factory: makes the completed Tasks that the other
// stand-ins (sign-in, messaging) return. This host has no Play services.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("exception");
        }
        return new Task<>(null, exception);
    }
}
