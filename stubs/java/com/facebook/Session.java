// Stand-in for the Facebook SDK 3's Session (a sign-in service): opening signs in at once as the
// account a run set with setAccount(accessToken); with none set, the sign-in fails.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public class Session {
    private static String account;
    private static Session activeSession;

    private SessionState state;
    private String accessToken;

    private Session(SessionState state, String accessToken) {
        this.state = state;
        this.accessToken = accessToken;
    }

    public static void setAccount(String accessToken) {
        account = accessToken;
        activeSession = null;
    }

    /**
     * Ignores activity, allowLoginUI and permissions, unlike the SDK, which can show a login
     * screen asking for them.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, List<String> permissions, StatusCallback callback) {
        if (account != null) {
            activeSession = new Session(SessionState.OPENED, account);
        } else {
            activeSession = new Session(SessionState.CLOSED_LOGIN_FAILED, null);
        }
        callback.call(activeSession, activeSession.state, null);
        return activeSession;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Empty here; in the SDK it finishes a pending login.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public SessionState getState() {
        return state;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
        accessToken = null;
        if (activeSession == this) {
            activeSession = null;
        }
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }
}
