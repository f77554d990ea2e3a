/*
 * Models a request to book an activity type at a given start time, seen either by the user who
 * made it or by the activity's instructor. Formatting uses shared formatters from DateFormatter
 * set to the activity type's time zone, so times show in the activity's local zone rather than the
 * device's. accept and reject change status locally and then send this whole object back, while
 * cancel sends only the id.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.util.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BookingRequest implements VintModel, Bookable {
    @Expose
    private int id;

    @Expose
    private Date startTime;

    @Expose
    private ActivityType activityType;

    @Expose
    private User user;

    @Expose
    private String status;

    @Override
    public String getRootName() {
        return "booking_request";
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public String getTimeFormatted() {
        SimpleDateFormat dateFormat = DateFormatter.dateFormat;
        // The zone is set on the shared formatter on every call because another caller may have
        // left a different zone on it; an ID that TimeZone does not recognize falls back to GMT.
        dateFormat.setTimeZone(TimeZone.getTimeZone(activityType.getTimeZone()));
        return dateFormat.format(startTime);
    }

    @Override
    public String getTimeFormattedShort() {
        SimpleDateFormat dateFormat = DateFormatter.timeShort;
        // Same zone handling as getTimeFormatted, but with the short time formatter.
        dateFormat.setTimeZone(TimeZone.getTimeZone(activityType.getTimeZone()));
        return dateFormat.format(startTime);
    }

    @Override
    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public boolean isCurrent() {
        // A request always counts as current, unlike Booking, which reads a server flag.
        return true;
    }

    @Override
    public void cancel(boolean force, final ApiCallback<Boolean> callback) {
        // Only the id goes to the server; success reports true, and failure reports false with the
        // error.
        ApiClient.getVintApiClient().cancelBookingRequest(id, new Callback<BookingRequest>() {
            @Override
            public void success(BookingRequest request, Response response) {
                callback.complete(true, null);
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(false, error);
            }
        });
    }

    public void accept(final ApiCallback<BookingRequest> callback) {
        // Status is set before the call because this object is the request body, so the server
        // reads the new status from it.
        status = "accepted";
        ApiClient.getVintApiClient().respondToBookingRequest(id, this, new ApiCallbackWrapper<BookingRequest>(callback));
    }

    public void reject(final ApiCallback<BookingRequest> callback) {
        // Same flow as accept, with the opposite status.
        status = "rejected";
        ApiClient.getVintApiClient().respondToBookingRequest(id, this, new ApiCallbackWrapper<BookingRequest>(callback));
    }

    public User getUser() {
        return user;
    }

    public static void getBookingRequests(final ApiCallback<ArrayList<BookingRequest>> callback) {
        ApiClient.getVintApiClient().getBookingRequests(new ApiCallbackWrapper<ArrayList<BookingRequest>>(callback));
    }

    public Boolean incomingFor(User currentUser) {
        // True when the given user's id equals the id of the activity type's instructor;
        // activityType and its instructor must be non-null.
        return currentUser.getId() == activityType.getInstructor().getId();
    }
}
