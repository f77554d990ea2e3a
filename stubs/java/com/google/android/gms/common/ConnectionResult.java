// Stand-in for Google Play services' ConnectionResult (a service): only the success code.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
