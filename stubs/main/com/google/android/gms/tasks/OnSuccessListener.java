/*
 * Stand-in for Google Play services' OnSuccessListener, part of the Firebase Cloud Messaging
 * stand-in.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
