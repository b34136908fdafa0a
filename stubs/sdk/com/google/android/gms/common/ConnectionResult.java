/*
 * Stand-in for Google Play services' ConnectionResult (an SDK that no reachable registry serves).
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
