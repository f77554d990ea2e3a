/*
 * Models a server-sent action, such as a rating prompt or a check-in, which the app turns into a
 * screen to open. Gson fills the exposed fields. getActions loads the list from the API and keeps
 * only the actions not yet dismissed on this device. dismiss and isDismissed share a preferences
 * key built from type and id, so a dismissal is recorded locally whatever the server call returns.
 * getIntent maps the type to the screen that handles it.
 */
package com.veldaria.vint.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.activities.BookingActivity;
import com.veldaria.vint.activities.CheckinActivity;
import com.veldaria.vint.activities.RatingActivity;
import com.veldaria.vint.activities.UpdatedTermsActivity;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings("unused")
public class Action implements VintModel {
    @Expose
    private int id;
    @Expose
    private String type;
    @Expose
    private Booking booking;
    @Expose
    private Activity activity;
    /**
     * banner is a loose key/value map; getTrackables reads its "title" entry, so banner must be
     * non-null when that method is called.
     */
    @Expose
    private HashMap<String, Object> banner;
    @Expose
    private Terms terms;
    @Expose
    private Activity suggestedActivity;
    @Expose
    private HashMap<String, Object> suggestedOrder;

    public Action(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Booking getBooking() {
        return booking;
    }

    public Activity getActivity() {
        return activity;
    }

    public HashMap<String, Object> getBanner() {
        return banner;
    }

    public Terms getTerms() {
        return terms;
    }

    /**
     * Terms is a non-static inner class, so each instance holds a reference to its enclosing
     * Action.
     */
    public class Terms implements Serializable {
        @Expose
        int version;

        @Expose
        String url;

        public int getVersion() {
            return version;
        }

        public String getUrl() {
            return url;
        }
    }

    @Override
    public String getRootName() {
        return "action";
    }

    /**
     * The delete request is given a wrapper around a null callback, so its result is not reported,
     * and the local flag is written either way. For type "rating" and id 12 the key is
     * "action:dismissed:rating12".
     */
    public void dismiss() {
        ApiClient.getVintApiClient().deleteAction(id, new ApiCallbackWrapper<>(null));
        SharedPreferences prefs = VintApplication.getPrefs();
        prefs.edit().putBoolean("action:dismissed:" + type + id, true).apply();
    }

    /**
     * type must be non-null and one of "rating", "checkin", "updated_terms" or "client_booking".
     * For any other value, null is returned.
     */
    public Intent getIntent(Context context) {
        Intent intent = null;

        if (type.equals("rating")) {
            intent = new Intent(context, RatingActivity.class);
            intent.putExtra("booking", booking);
            intent.putExtra("suggestedActivity", suggestedActivity);
            intent.putExtra("suggestedOrder", suggestedOrder);
        }
        else if (type.equals("checkin")) {
            intent = new Intent(context, CheckinActivity.class);
            intent.putExtra("activity", activity);
        }
        else if (type.equals("updated_terms")) {
            intent = new Intent(context, UpdatedTermsActivity.class);
        }
        else if (type.equals("client_booking")) {
            intent = new Intent(context, BookingActivity.class);
            intent.putExtra("booking", booking);
        }

        // Every intent built here also carries this Action under "action", alongside the extras
        // specific to its type.
        if (intent != null)
            intent.putExtra("action", this);
        return intent;
    }

    /**
     * On failure the callback gets a null list with the error. On success it gets a new list
     * holding only the actions whose dismissed flag is unset, in the order the server sent them.
     */
    public static void getActions(final ApiCallback<ArrayList<Action>> callback) {
        ApiClient.getVintApiClient().getAction(new Callback<ArrayList<Action>>() {
                                                   @Override
                                                   public void success(ArrayList<Action> actions, Response response) {
                                                       ArrayList<Action> pendingActions = new ArrayList<>();
                                                       for(Action action: actions) {
                                                           if(!action.isDismissed()) {
                                                               pendingActions.add(action);
                                                           }
                                                       }
                                                       callback.complete(pendingActions, null);
                                                   }

                                                   @Override
                                                   public void failure(RetrofitError error) {
                                                       callback.complete(null, error);
                                                   }
                                               }
        );
    }

    /**
     * The double-brace initializer creates an anonymous HashMap subclass that captures this
     * Action.
     */
    public HashMap<String, Object> getTrackables() {
        return new HashMap<String, Object>() {{
            put("Action Id", id);
            put("Banner Title", banner.get("title"));
        }};
    }

    /**
     * Reads the same key that dismiss writes, so an action never dismissed on this device returns
     * false.
     */
    public boolean isDismissed() {
        SharedPreferences prefs = VintApplication.getPrefs();
        return prefs.getBoolean("action:dismissed:" + type + id, false);
    }
}
