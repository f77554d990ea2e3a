/*
 * Logs a user in with either email and password or a Facebook access token, and receives back the
 * auth token, user id and user. login attaches any referral address saved in preferences, removes
 * it from storage and then posts the session.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.io.Serializable;

public class Session implements VintModel, Serializable {

    @Override
    public String getRootName() {
        return "session";
    }

    @Expose
    private String email;

    @Expose
    private String password;

    @Expose
    private String facebookAccessToken;

    /**
     * Filled from preferences inside login, not through a constructor.
     */
    @Expose
    private String referralUrl;

    @Expose(serialize = false)
    private String authToken;

    @Expose(serialize = false)
    private int userId;

    @Expose(serialize = false)
    private User user;

    public Session(String email, String password) {
        this.email = email;
        this.password = password;
    }

    public Session(String facebookAccessToken) {
        this.facebookAccessToken = facebookAccessToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getUserId() {
        return userId;
    }

    public User getUser() {
        return user;
    }

    public void login(ApiCallback<Session> callback) {
        referralUrl = VintApplication.getPrefs().getString("referral_url", null);
        // commit writes the removal before the request is sent, so a stored referral goes out with
        // at most one login attempt, even if that attempt fails.
        VintApplication.getPrefs().edit().remove("referral_url").commit();
        ApiClient.getVintApiClient().login(this, new ApiCallbackWrapper<Session>(callback));
    }


}
