/*
 * Stand-in for Google Play Services' Task (not served by any registry). The stand-ins here finish their
 * work before they hand a task out, so a task is done when it is made. Only the members the app calls.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) { this.result = result; }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
