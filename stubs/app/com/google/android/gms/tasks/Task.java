// Stand-in for the Play services Task: this host has no Play services, and every stand-in call
// (sign-in, messaging token) knows its answer at once, so a Task here is always already complete
// and its listeners are called synchronously, on the caller's thread, from addOnCompleteListener.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public boolean isCanceled() {
        return false;
    }

    /** The result of a successful task; throws (with the failure as cause) on a failed one. */
    public TResult getResult() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    /** The failure, or null when the task succeeded. */
    public Exception getException() {
        return exception;
    }

    /** Calls the listener at once, since the task is already complete. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    @Override
    public String toString() {
        return isSuccessful() ? "Task{result=" + result + "}" : "Task{exception=" + exception + "}";
    }
}
