/*
 * Holds a subscription plan as returned by the API, with display text, price, whether the user is
 * subscribed and when that subscription expires. getPlans fetches the full list and hands it to
 * the callback through the shared wrapper.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;
import java.util.Date;

public class Plan implements VintModel {
    @Expose
    public Boolean recommended;

    @Expose
    private int id;

    @Expose
    private String title;

    @Expose
    private String additionalInfo;

    @Expose
    private String priceFormatted;

    @Expose
    private Boolean subscribed;

    @Expose
    private Date subscriptionExpiresAt;

    @Override
    public String getRootName() {
        return "plan";
    }

    /**
     * Boxes the primitive id, so the result is never null and is 0 when the response had no id.
     */
    public Integer getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getPriceFormatted() {
        return priceFormatted;
    }

    public Boolean getSubscribed() {
        return subscribed;
    }

    public static void getPlans(final ApiCallback<ArrayList<Plan>> callback) {
        ApiClient.getVintApiClient().getPlans(new ApiCallbackWrapper<ArrayList<Plan>>(callback));
    }

    public Date getSubscriptionExpiresAt() {
        return subscriptionExpiresAt;
    }
}
