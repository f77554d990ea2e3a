/*
 * Loads the user's settings from the API as named sections, each a list of settings, and exposes
 * the map as received.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public class UserSettings implements VintModel {

    // ---------
    // Members
    // ---------

    @Expose HashMap<String, ArrayList<Setting>> sections = new HashMap<>();

    // ---------
    // Factories
    // ---------

    public static void getAll(ApiCallback<UserSettings> callback) {
        ApiClient.getVintApiClient().getSettings(new ApiCallbackWrapper<>(callback));
    }

    public String getRootName() { return "settings"; }

    public HashMap<String, ArrayList<Setting>> getSections() {
        return sections;
    }
}
