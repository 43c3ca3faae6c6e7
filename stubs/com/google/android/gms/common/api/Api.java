// Part of the Google Play services client stand-in: names an API the client asks for.
package com.google.android.gms.common.api;

public final class Api {
    public Api(String name) {
    }
}
