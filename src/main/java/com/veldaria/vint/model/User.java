/*
 * Represents a user and manages the signed-in user's data. The current user is cached in a static
 * field and mirrored as JSON in the shared preferences, so getMe can rebuild it after a restart.
 * setMe writes or clears that copy and tags analytics and crash reports with the user id. The
 * other methods wrap API calls for sign-up, push tokens, phone lookup, profile refresh and
 * sign-out. A one-time sign-up prompt appears once a signed-out app has been in use for two days.
 */
package com.veldaria.vint.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.Expose;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.activities.DrawerActivity;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;
import com.splunk.mint.Mint;

import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class User implements VintModel {

    /**
     * The cached current user; null means not yet loaded or signed out, and getMe then falls back
     * to the stored JSON.
     */
    private static User me;
    private static final String USER_KEY = "user:me";

    @Expose private int id;
    @Expose private String firstName;
    @Expose private String lastName;
    @Expose private String email;
    @Expose(deserialize = false) private String password;
    @Expose private String invitationCode;
    @Expose private String invitationUrl;
    @Expose private String facebookId;
    @Expose private String name;
    @Expose private String referralUrl;
    @Expose private String description;
    @Expose private String picture;
    @Expose private String locationName;
    @Expose private List<Role> roles;
    @Expose private float ratingScore;
    @Expose private int ratingCount;
    /**
     * Read from responses but never sent back; getInvitationString looks up display text in it.
     */
    @Expose(serialize = false) private Map<String, String> invitationStrings;

    // -------------
    // Getter/Setter
    // --------------

    public int getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }

    public String getPicture() {
        return picture;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public String getInvitationUrl() {
        return invitationUrl;
    }

    public List<Role> getRoles() {
        return roles;
    }

    /**
     * Compares role names exactly, so case matters; a null role list gives false.
     */
    public boolean hasRole(String name) {
        boolean result = false;
        if (roles != null) {
            for (Role role : roles) {
                if (role.getName().equals(name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public float getRating() {
        return ratingScore;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    // ---------
    // Getters
    // ---------

    public String getRootName() { return "user"; }

    // -------
    // Factories
    // -------

    public User() { }

    public User(String firstName, String lastName, String email, String password) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
    }

    // -------
    // Actions
    // -------

    public static User getMe() {
        // Lazy load: the first call parses the stored JSON, and later calls return the cached
        // object. With no stored JSON it returns null and leaves me null, so the next call tries
        // again.
        if (me == null) {
            // Load from SharedPreferences
            SharedPreferences prefs = VintApplication.getPrefs();
            Gson gson = new GsonBuilder().create();
            String userJson = prefs.getString(USER_KEY, null);
            if (userJson == null) {
                return null;
            }
            me = gson.fromJson(userJson, User.class);
            // Writes the same JSON back and sets the analytics and crash-report user id for this
            // session.
            setMe(me);
        }
        return me;
    }

    // -----------------
    // Display Getters
    // -----------------

    public String getInvitationDescription() {
        return getInvitationString("app_invitation_description");
    }

    public String getInvitationShareMessage() {
        return getInvitationString("app_share_message");
    }

    private String getInvitationString(String key) {
        String value = invitationStrings.get(key);
        // A missing key gives an empty string, so labels show blank rather than null.
        if (value == null) {
            value = "";
        }
        return value;
    }

    // -----------------
    // Object Overrides
    // -----------------

    @Override
    public boolean equals(Object o) {
        // Two users are equal when their ids match, in step with hashCode, so lists and maps treat
        // a refreshed copy of a user as the same entry.
        boolean result = true;
        if (this != o) {
            if (!(o instanceof User)) {
                result = false;
            } else if (getId() != ((User) o).getId()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return getId();
    }

    // ---------
    // Actions
    // ---------

    public void create(ApiCallback<User> callback) {
        // Add a referral url, if applicable.
        referralUrl = VintApplication.getPrefs().getString("referral_url", null);
        // commit writes at once, so the referral goes out with this sign-up attempt only; a retry
        // is sent without it.
        VintApplication.getPrefs().edit().remove("referral_url").commit();

        ApiClient.getVintApiClient().signUp(this, new ApiCallbackWrapper<User>(callback));
    }

    public void addPushToken(String token) {
        JsonObject jsonPush = new JsonObject();
        JsonObject tokenObject = new JsonObject();
        tokenObject.add("token", new JsonPrimitive(token));
        // The body sent is {"push_token": {"token": token}}.
        jsonPush.add("push_token", tokenObject);

        ApiClient.getVintApiClient().addPushToken(jsonPush, new ApiCallbackWrapper<>(null));
    }

    public void getPhoneNumber(final ApiCallback<String> callback) {
        ApiClient.getVintApiClient().getPhoneNumber(id,new Callback<JsonObject>() {
            @Override
            public void success(JsonObject jsonObject, Response response) {
                // Expects a "phone_number" string field in the reply.
                callback.complete(
                        jsonObject.getAsJsonPrimitive("phone_number").getAsString(), null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(null, error);
            }
        });

    }

    // ---------
    // Static Methods
    // ---------

    public static void setMe(User user) {
        SharedPreferences prefs = VintApplication.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        // Sign-out path: besides the user, it removes the feature flags and market name that State
        // saves, and the firstActivityRequest key.
        if (user == null) {
            editor.remove(USER_KEY);
            editor.remove("firstActivityRequest");
            editor.remove("feature_flags");
            editor.remove("market_name");
        } else {
            Gson gson = new GsonBuilder().create();
            editor.putString(USER_KEY, gson.toJson(user));
            VintApplication.getTracker().set("&uid",
                    Integer.toString(user.getId()));

            Mint.setUserIdentifier(Integer.toString(user.getId()));
        }

        editor.apply();
        // The static cache is set after the edit is queued, so getMe returns this user at once,
        // even before apply finishes writing.
        me = user;
    }

    public static void updateMe() {

        if (!ApiClient.isSignedIn()) { return; }

        JsonObject jsonUser = new JsonObject();

        // With an active Facebook session, its access token goes under "user"; otherwise an empty
        // "user" object is sent.
        if (com.facebook.Session.getActiveSession() != null) {
            JsonObject tokenObject = new JsonObject();
            tokenObject.add("facebook_access_token",
                    new JsonPrimitive(com.facebook.Session.getActiveSession().
                            getAccessToken()));
            jsonUser.add("user", tokenObject);
        } else {
            jsonUser.add("user", new JsonObject());
        }

        ApiClient.getVintApiClient().updateUser(jsonUser, new Callback<User>() {
            @Override
            public void success(User user, Response response) {
            // A successful reply replaces the cached and stored user; failures are ignored and the
            // old copy stays.
            User.setMe(user);
            }

            @Override
            public void failure(RetrofitError error) {}
        });
    }

    public static void signOut() {
        // The token is read for the logout request before it is cleared below; reversing the order
        // would send null.
        ApiClient.getVintApiClient().logout(ApiClient.getAuthToken(),
                new ApiCallbackWrapper<>(null));

        ApiClient.setAuthToken(null);
        ApiClient.setSessionId(null);
        User.setMe(null);
    }

    public static void getById(int id, ApiCallback<User> callback) {
        ApiClient.getVintApiClient().getUserById(id, new ApiCallbackWrapper<>(callback));
    }

    // ---------
    // Signup Callback
    // ---------

    public static void promptForSignup(final Context context) {
        final SharedPreferences prefs = VintApplication.getPrefs();

        // Shows at most once per install, only to signed-out users; the shown flag is set after
        // the dialog appears.
        if (!ApiClient.isSignedIn()) {
            if (!prefs.getBoolean("alerts:shown_signup", false)) {
                long startTime = prefs.getLong("first_launch", 0);
                if (startTime == 0) {
                    // The first call only records the launch time, so the prompt can appear only
                    // on a later call.
                    prefs.edit().putLong("first_launch", new Date().getTime()).apply();
                } else if (new Date().getTime() - startTime >= 172800000L) {

                    // 172800000 ms is 48 hours: with first_launch at time t, a call at t plus 47
                    // hours shows nothing, and one at t plus 48 hours shows the dialog.
                    new AlertDialog.Builder(context)
                            .setTitle("Join Vint now!")
                            .setMessage("By joining Vint you'll get better recommendations and " +
                                    "more info about what your friends are booking. " +
                                    "Want to sign up now?")
                            .setPositiveButton("Sign up!", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // context must be a DrawerActivity, since the click handler
                                    // casts it to call its two-argument startActivity.
                                    Intent intent = new Intent(context, LoginActivity.class);
                                    ((DrawerActivity) context).startActivity(intent, true);
                                    Event.track("Signup nag worked");
                                }
                            })
                            .setNegativeButton("Not now", null)
                            .show();

                    Event.track("Signup nag shown");
                    prefs.edit().putBoolean("alerts:shown_signup", true).apply();
                }
            }
        }
    }

}
