/*
 * Stand-in for the Facebook SDK 3.x SessionState, which no reachable registry serves (a sign-in
 * service): only the states the app reads.
 */
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
