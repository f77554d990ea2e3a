/*
 * Redeems a promotion code: the constructor stores the code, create posts it, and the response
 * supplies the title and validity that the getters expose.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

public class Promotion implements VintModel {

    @Override
    public String getRootName() {
        return "promotion";
    }

    @Expose(serialize = false)
    private String validUntil;

    @Expose(serialize = false)
    private String title;

    @Expose(deserialize = false)
    private String code;

    public String getTitle() {
        return title;
    }

    public String getValidUntilFormatted() {
        // Keeps the first ten characters, which for a string shaped like yyyy-MM-ddTHH:mm:ss is
        // the yyyy-MM-dd part; a shorter string throws StringIndexOutOfBoundsException.
        return validUntil.substring(0,10);
    }

    public Promotion(String code) {
        this.code = code;
    }

    public void create(ApiCallback<Promotion> callback) {
        ApiClient.getVintApiClient().addPromoCode(this, new ApiCallbackWrapper<Promotion>(callback));
    }
}
