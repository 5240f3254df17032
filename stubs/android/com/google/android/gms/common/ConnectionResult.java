// Stand-in for Google Play services' ConnectionResult: only the status code the app checks.
// Not the real library.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
