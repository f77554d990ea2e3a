/*
 * Represents one user setting with an id, name and on or off state. toggleSetting flips the state
 * locally and sends the new state to the server under the setting's id.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

public class Setting implements VintModel {

    @Override
    public String getRootName() {
        return "setting";
    }

    @Expose
    private String id;

    @Expose
    private String name;

    @Expose
    private Boolean isEnabled;

    public Boolean getIsEnabled() {
        return isEnabled;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void toggleSetting() {
        // Flipped before the request, so the local value changes even if the server call fails;
        // isEnabled must not be null, since it is unboxed.
        isEnabled = !isEnabled;
        // The wrapper gets a null callback, so nobody is told of the result.
        ApiClient.getVintApiClient().toggleSetting(id, this, new ApiCallbackWrapper<Setting>(null));
    }
}
