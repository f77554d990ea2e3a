/*
 * Sends analytics events, each a name with an optional property map, to the server. track builds
 * the event, posts it and only logs the outcome; no callback is exposed, so callers cannot react
 * to a failure.
 */
package com.veldaria.vint.model;

import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiClient;

import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Event implements VintModel {

    @Expose
    private String name;

    @Expose
    private Map<String, Object> properties;


    public Event(String name, Map<String, Object> properties) {
        this.name = name;
        this.properties = properties;
    }

    /**
     * Leaves properties null, as track(name) does.
     */
    public Event(String name) {
        this.name = name;
    }

    @Override
    public String getRootName() {
        return "event";
    }

    public static void track(final String eventName) {
        track(eventName, null);
    }

    public static void track(final String eventName, Map<String, Object> properties) {
        // Success logs the event name at debug level and failure logs a warning with the error;
        // nothing is retried.
        ApiClient.getVintApiClient().trackEvent(new Event(eventName, properties), new Callback<JsonObject>() {
            @Override
            public void success(JsonObject event, Response response) {
                Log.d("Vint", "Tracked event " + eventName);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w("Vint", "Failed to track event " + eventName, error);
            }
        });
    }
}
