/*
 * Represents one credit entry with a value string formatted by the server; getAll fetches the list
 * of credits asynchronously through the shared API client.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;

public class Credit implements VintModel {
    /**
     * Amount in cents as sent by the server; display uses valueFormatted instead.
     */
    @Expose
    private int valueCents;

    @Expose
    private String valueFormatted;

    @Expose
    private String currency;

    @Override
    public String getRootName() {
        return "credit";
    }

    public String getValueFormatted() { return valueFormatted; }

    public static void getAll(final ApiCallback<ArrayList<Credit>> callback) {
        ApiClient.getVintApiClient().getCredits(new ApiCallbackWrapper<ArrayList<Credit>>(callback));
    }
}
