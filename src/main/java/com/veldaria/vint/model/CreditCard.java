/*
 * Collects card details to send to the server and reads back a masked number. The constructor
 * encrypts each raw field with Braintree client-side encryption and keeps only the encrypted
 * strings, so the raw number and cvv are not stored on the object. The Expose flags make the four
 * encrypted fields outgoing only and maskedNumber incoming only.
 */
package com.veldaria.vint.model;

import com.braintreegateway.encryption.Braintree;
import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreditCard implements VintModel {

    /**
     * Never read from JSON, so cards fetched from the server leave these encrypted fields null.
     */
    @Expose(deserialize=false)
    private String number;

    @Expose(deserialize=false)
    private String expirationYear;

    @Expose(deserialize=false)
    private String expirationMonth;

    @Expose(deserialize=false)
    private String cvv;

    /**
     * Filled only from server responses, so it is null on a card built by the constructor.
     */
    @Expose(serialize=false)
    private String maskedNumber;

    public CreditCard(String number, String expirationYear, String expirationMonth, String cvv) {
        Braintree braintree = new Braintree("YOUR_BRAINTREE_CLIENT_SIDE_ENCRYPTION_KEY");
        this.number = braintree.encrypt(number);
        this.expirationYear = braintree.encrypt(expirationYear);
        this.expirationMonth = braintree.encrypt(expirationMonth);
        this.cvv = braintree.encrypt(cvv);
    }

    @Override
    public String getRootName() {
        return "credit_card";
    }

    public String getMaskedNumber() { return maskedNumber; }

    /**
     * Posts this card; the callback gets the server's version with its masked number.
     */
    public void create(final ApiCallback<CreditCard> callback) {
        ApiClient.getVintApiClient().addCreditCard(this, new ApiCallbackWrapper<CreditCard>(callback));
    }

    public static void getLatestCard(final ApiCallback<CreditCard> callback) {
        ApiClient.getVintApiClient().getCreditCards(new Callback<ArrayList<CreditCard>>() {
            @Override
            public void success(ArrayList<CreditCard> cards, Response response) {
                // An empty list gives a null card with a null error, so callers tell "no card"
                // apart from a failure by the error.
                if (cards.size() > 0) {
                    // Return only the most recently added card
                    callback.complete(cards.get(cards.size() - 1), null);
                } else {
                    callback.complete(null, null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                callback.complete(null, error);
            }
        });
    }
}
