// Stand-in for the Play services task listener: the callback that Task.addOnCompleteListener
// takes. This host has no Play services; see Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
