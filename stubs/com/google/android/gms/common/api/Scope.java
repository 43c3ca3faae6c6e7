// Part of the Google Play services client stand-in: names an access scope.
package com.google.android.gms.common.api;

public final class Scope {
    public Scope(String name) {
    }
}
