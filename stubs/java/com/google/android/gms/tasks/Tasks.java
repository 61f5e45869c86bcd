package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Play services' Tasks (com.google.android.gms.tasks, served only as a client of the
 * Google Play services app): makes Tasks that are already complete.
 */
public final class Tasks {

    private Tasks() {
    }

    /** A successful Task holding result; its listeners are posted to the main looper. */
    public static <TResult> Task<TResult> forResult(final TResult result) {
        return new Task<TResult>() {
            @Override
            public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
                final Task<TResult> task = this;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(task);
                    }
                });
                return this;
            }

            @Override
            public TResult getResult() {
                return result;
            }
        };
    }
}
