// Part of the Google Play services client stand-in.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
