/*
 * Stand-in for Google Play Services (com.google.android.gms.common), which is not rebuilt: the
 * result code StartActivity compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
