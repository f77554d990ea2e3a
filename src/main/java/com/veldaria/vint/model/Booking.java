/*
 * Represents a confirmed booking of one Activity and answers the Bookable queries by delegating
 * start time, formatted times and activity type to that activity. Cancelling and listing go
 * through the shared API client asynchronously, and cancel reports plain success or failure rather
 * than the returned booking.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Booking implements VintModel, Bookable {

    @Expose
    private int id;

    @Expose
    private Activity activity;

    /**
     * Both flags come from the server; nothing here recomputes them.
     */
    @Expose
    private boolean isCurrent;

    @Expose
    private boolean isCancelable;

    public boolean isCurrent() {
        return isCurrent;
    }

    public int getId() {
        return id;
    }

    /**
     * Only sets the activity, so the id stays 0 and both flags false for an object built this way.
     */
    public Booking(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    @Override
    public String getRootName() {
        return "booking";
    }

    public boolean isCancelable() {
        return isCancelable;
    }

    /**
     * force is sent along with the id. Success always reports true with no error and ignores the
     * returned Booking; failure reports false with the Retrofit error.
     */
    public void cancel(boolean force, final ApiCallback<Boolean> callback) {
        ApiClient.getVintApiClient().cancelBooking(id, force, new Callback<Booking>() {
            @Override
            public void success(Booking booking, Response response) {
                callback.complete(true, null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(false, error);
            }
        });
    }

    @Override
    public Date getStartTime() {
        // activity must be non-null for this and the other delegating getters.
        return activity.getStartTime();
    }

    @Override
    public String getTimeFormatted() {
        return activity.getStartTimeFormatted();
    }

    @Override
    public String getTimeFormattedShort() {
        return activity.getTimeFormattedShort();
    }

    @Override
    public ActivityType getActivityType() {
        return activity.getActivityType();
    }

    public static void getBookings(final ApiCallback<ArrayList<Booking>> callback) {
        ApiClient.getVintApiClient().getBookings(new ApiCallbackWrapper<ArrayList<Booking>>(callback));
    }
}
