package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task (com.google.android.gms.tasks, served only as a client of the
 * Google Play services app): the outcome of an asynchronous call. Tasks.forResult makes a completed one.
 */
public abstract class Task<TResult> {

    /** Calls the listener on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    public abstract TResult getResult();
}
