/*
 * Sends a phone number to the server as a new contact request. The constructor is private, so
 * create is the only way to build one, and it posts at once and passes the result to the callback.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

public class ContactRequest implements VintModel {
    @Expose
    private String phoneNumber;

    private ContactRequest(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getRootName() {
        return "contact_request";
    }

    public static void create(String contactString, final ApiCallback<ContactRequest> callback) {
        ContactRequest contactRequest = new ContactRequest(contactString);
        ApiClient.getVintApiClient().createContactRequest(contactRequest, new ApiCallbackWrapper<ContactRequest>(callback));
    }
}
