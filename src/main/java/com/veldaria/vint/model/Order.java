/*
 * Builds an order request from a booking Bundle, posts it to the API and reads back the price,
 * currency, subscription and bookings. The constructor turns Bundle keys into fields, setParams
 * attaches extra string pairs, and create serializes the object, merges those pairs into the JSON
 * and sends it. Fields marked Expose(serialize = false) are only read from the response, while
 * those marked deserialize = false are only sent.
 */
package com.veldaria.vint.model;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Order implements VintModel {
    @Expose(serialize = false)
    private Subscription subscription;
    @Expose(serialize = false)
    private String currency;
    @Expose(serialize = false)
    private double price;

    @Expose(deserialize = false)
    private ArrayList<BreakdownActivity> activities = new ArrayList<BreakdownActivity>();
    @Expose(serialize = false)
    private ArrayList<Booking> bookings = new ArrayList<Booking>();

    @Expose(deserialize = false)
    private String origin;

    @Expose(deserialize = false)
    private HashMap<String, String> activityRequest;
    /**
     * Carries no Expose annotation, so create copies its entries into the JSON by hand instead of
     * relying on the serializer.
     */
    private HashMap<String, String> params;

    @Expose(deserialize = false)
    private Integer planId;

    /**
     * A "startTimes" key requires an "activityType" entry too, since its id is read before the
     * loop. Absent "activityRequest" or "origin" keys leave those fields null.
     */
    public Order(final Bundle params) {
        if (params.containsKey("startTimes")) {
            final int activityTypeId = ((ActivityType) params.getSerializable("activityType")).getId();
            // Adds one BreakdownActivity per start time, all sharing the same activity type id.
            for (String startAt : params.getStringArrayList("startTimes")) {
                addActivity(activityTypeId, startAt);
            }
        }
        activityRequest = (HashMap<String, String>) params.getSerializable("activityRequest");

        // Only set when present, so planId stays null and getInt's default of 0 is never used.
        if(params.containsKey("planId")) {
            planId = params.getInt("planId");
        }

        origin = params.getString("origin");
    }

    public void addActivity(int activityTypeId, String startTime) {
        activities.add(new BreakdownActivity(activityTypeId, startTime));
    }

    @Override
    public String getRootName() {
        return "order";
    }

    /**
     * Marks the "shown_fc_call" preference before the request is made, so it is set even if the
     * order later fails.
     */
    public void create(final ApiCallback<Order> callback) {
        VintApplication.getPrefs().edit().putBoolean("shown_fc_call", true).apply();

        Gson gson = ApiClient.getGson();
        JsonObject jsonOrder = (JsonObject) gson.toJsonTree(this);

        // Add params to serialized instance
        if(params != null) {
            // Expects the serialized tree to nest the fields under an "order" member, matching
            // getRootName. Each param is added there, and a key that already exists as a
            // serialized field is replaced by the param's value.
            JsonObject jsonOrderObject = jsonOrder.getAsJsonObject("order");
            for (Map.Entry<String, String> pair : params.entrySet()) {
                jsonOrderObject.addProperty(pair.getKey(), pair.getValue());
            }
        }

        ApiClient.getVintApiClient().createOrder(jsonOrder, new ApiCallbackWrapper<Order>(callback));
    }

    public ArrayList<Booking> getBookings() {
        return bookings;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public String getCurrency() {
        return currency;
    }

    public double getPrice() {
        return price;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }
}
