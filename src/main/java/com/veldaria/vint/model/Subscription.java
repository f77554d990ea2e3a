/*
 * Represents a billing subscription read from the API and answers whether the user currently has
 * access. isSubscribed counts a subscription as live while it is active, or while it is canceled
 * but still paid up. cancel updates the local status and sends a nested update request. The short
 * formatters render the billing dates.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Subscription implements VintModel {

    // ---------
    // Members
    // ---------

    @Expose private int id;
    @Expose private Plan plan;
    @Expose private Date nextBillingDate;
    @Expose private Date paidThroughDate;
    @Expose private String status;
    @Expose private String statusDescription;
    @Expose private String additionalInfo;
    @Expose private Boolean subscribed;

    // ---------
    // Getters/Setters
    // ---------

    public String getRootName() { return "subscription"; }
    public String getStatus() { return status; }

    public Boolean isActive() {
        return getStatus().equals("active");
    }

    /**
     * Example: status "canceled" with paidThroughDate a day ahead returns true, and a day past
     * returns false; any other non-active status returns false. Status must be non-null, and so
     * must paidThroughDate whenever the status is not "active".
     */
    public Boolean isSubscribed() {
        if (getStatus().equals("active")) {
            return true;
        } else if ((getPaidThroughDate().after(new Date())) &&
                getStatus().equals("canceled")) {
            return true;
        } else {
            return false;
        }
    }

    public Plan getPlan() { return plan; }
    public String getTitle() { return plan.getTitle(); }
    public Date getNextBillingDate() { return nextBillingDate; }
    public Date getPaidThroughDate() { return paidThroughDate; }

    // ---------
    // Display Getters
    // ---------

    public String getStatusDescription() {
        return statusDescription;
    }

    // ---------
    // Factories
    // ---------

    public static void getSubscriptions(ApiCallback<ArrayList<Subscription>> callback) {
        ApiClient.getVintApiClient().getSubscriptions(new ApiCallbackWrapper<>(callback));
    }

    // ---------
    // Actions
    // ---------

    public void cancel(String reason, ApiCallback<Subscription> callback) {
        // The local status becomes "cancel" before the request is sent, so isActive turns false at
        // once, whatever the server answers.
        status = "cancel";
        HashMap<String, Object> sub = new HashMap<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("status", "cancel");

        if (reason != null) {
            params.put("reason", reason);
        }

        // The body sent is {"subscription": {"status": "cancel", "reason": ...}}, with reason left
        // out when it is null.
        sub.put("subscription", params);

        ApiClient.getVintApiClient().updateSubscription(id, sub, new ApiCallbackWrapper<>(callback));
    }


    // ---------
    // Date Formatters
    // ---------

    public String getPaidThroughFormattedShort() {
        // Gives the weekday, two-digit day and short month name in the default locale; the date
        // must not be null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM");
        return dateFormat.format(getPaidThroughDate());
    }

    public String getNextBillingFormattedShort() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM");
        return dateFormat.format(getNextBillingDate());
    }

    /**
     * Unlike isSubscribed, this ignores status and returns false when the date is missing.
     */
    public Boolean valid() {
        return paidThroughDate != null && paidThroughDate.after(new Date());
    }

}
