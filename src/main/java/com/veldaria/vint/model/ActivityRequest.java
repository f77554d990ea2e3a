/*
 * Models a user's request for a session at a given time and place, offered through the same
 * Bookable contract as a scheduled Activity. The request holds only a title and a location, so
 * getActivityType builds a fresh ActivityType from them on each call and stores it in the field.
 * cancel and getActivityRequests go through the API client, and isCurrent always reports true.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.util.DateFormatter;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressWarnings({"unused", "unchecked"})
public class ActivityRequest implements VintModel, Bookable {
    @Expose
    int id;
    @Expose
    String title;
    @Expose
    private Date startTime;
    @Expose
    private double locationLatitude;
    @Expose
    private double locationLongitude;
    @Expose
    private String locationAddress;
    @Expose
    User user;
    @Expose
    private ActivityType activityType;

    public String getTitle() {
        return title;
    }

    public User getUser() {
        return user;
    }

    @Override
    public String getRootName() {
        return "activity_request";
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public ActivityType getActivityType() {
        // Any activityType read from JSON is overwritten here, and each call returns a new object,
        // so changes made to a returned type are not seen by the next call.
        activityType = new ActivityType();
        activityType.setTitle(title);
        activityType.setLocation(locationLatitude, locationLongitude, locationAddress);
        return activityType;
    }

    // forceDelete is not used. Success completes with true, and failure completes with false and
    // the error.
    @Override
    public void cancel(boolean forceDelete, final ApiCallback<Boolean> callback) {
        ApiClient.getVintApiClient().cancelActivityRequest(id, new Callback<ActivityRequest>() {

            @Override
            public void success(ActivityRequest activityRequest, Response response) {
                callback.complete(true, null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(false, error);
            }
        });
    }

    // No time zone is set here, unlike in Activity, so the shared formatter is used with whatever
    // zone it already has.
    @Override
    public String getTimeFormatted() {
        return DateFormatter.dateFormat.format(startTime);
    }

    @Override
    public String getTimeFormattedShort() {
        return DateFormatter.timeShort.format(startTime);
    }

    @Override
    public boolean isCurrent() {
        return true;
    }

    public static void getActivityRequests(int id, ApiCallback<ArrayList<ActivityRequest>> callback) {
        ApiClient.getVintApiClient().getActivityRequests(id, new ApiCallbackWrapper<>(callback));
    }
}
