// Part of the Google Play services client stand-in: why a connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
}
