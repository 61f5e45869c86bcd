package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' OnCompleteListener (com.google.android.gms.tasks, served only as a
 * client of the Google Play services app): told on the main thread when a Task completes.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
