// Stand-in for the Facebook SDK 3's SessionState (a sign-in service): the states the stand-in reaches.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
