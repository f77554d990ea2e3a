/*
 * Fetches the app state from the API and saves its parts to the shared preferences: feature flags
 * as a JSON list, the market name, and one integer entry per marker. getState wraps the caller's
 * callback, so saving finishes before the caller is told. Errors are only logged before being
 * passed on.
 */
package com.veldaria.vint.model;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;

public class State implements VintModel {
    @Expose public ArrayList<Feature> features = new ArrayList<>();
    @Expose public Market market = new Market();
    @Expose public ArrayList<Marker> markers = new ArrayList<>();

    public void setFeatures() {
        Gson gson = new GsonBuilder().create();
        SharedPreferences prefs = VintApplication.getPrefs();
        // Overwrites the whole flag list each time; User.setMe(null) removes this key on sign-out.
        prefs.edit().putString("feature_flags", gson.toJson(features)).apply();
    }

    public void setMarket() {
        SharedPreferences prefs = VintApplication.getPrefs();
        prefs.edit().putString("market_name", market.name).apply();
    }

    public void saveMarkers() {
        for (Marker marker: markers) {
            SharedPreferences prefs = VintApplication.getPrefs();
            // One entry per marker, keyed as "marker:" plus its name, so two markers with the same
            // name leave only the last value.
            prefs.edit().putInt("marker:" + marker.getName(), marker.getValue()).apply();
        }
    }

    public String getRootName() { return "state"; }

    // ---------
    // Factories
    // ---------

    public static void getState(final ApiCallback apiCallback) {
        ApiCallback<State> callback = new ApiCallback<State>() {
            @Override
            public void complete(State response, Throwable error) {
                if (response != null) {
                    response.setFeatures();
                    response.setMarket();
                    response.saveMarkers();
                }
                if (error != null) {
                    Log.d("Vint", error.toString());
                }
                // A null callback is allowed; the state is still saved first.
                if (apiCallback != null) {
                    apiCallback.complete(response, error);
                }
            }
        };

        ApiClient.getVintApiClient().getState(new ApiCallbackWrapper<State>(callback));
    }

}
