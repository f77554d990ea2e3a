/*
 * Fetches the price breakdown for a booking before the order is made. Each static getter fills
 * exactly one request field, either activities or activityRequest, and posts the object; the
 * response fills the title, subtitle, picture, total price and payment options. Each PaymentOption
 * groups its price lines with the total, fine print and a map of order parameters, plus a selected
 * flag kept only on the device.
 */
package com.veldaria.vint.model;

import com.google.gson.annotations.Expose;
import com.veldaria.vint.api.ApiCallbackWrapper;
import com.veldaria.vint.api.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;

public class PaymentBreakdown implements VintModel {
    @Expose(deserialize = false)
    private ArrayList<BreakdownActivity> activities = new ArrayList<BreakdownActivity>();

    @Expose(deserialize = false)
    private HashMap<String, String> activityRequest;

    @Expose(serialize = false)
    private String totalPriceFormatted;

    @Expose(serialize = false)
    private String title;

    @Expose(serialize = false)
    private String subtitle;

    @Expose(serialize = false)
    private String picture;

    /**
     * Plain Expose, so this list is both sent and read back.
     */
    @Expose
    private ArrayList<PaymentOption> paymentOptions = new ArrayList<PaymentOption>();

    public String getTotalPriceFormatted() {
        return totalPriceFormatted;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPicture() {
        return picture;
    }

    public ArrayList<PaymentOption> getPaymentOptions() {
        return paymentOptions;
    }

    public static void getWithActivities(ArrayList<BreakdownActivity> activities, ApiCallback<PaymentBreakdown> callback) {
        PaymentBreakdown breakdown = new PaymentBreakdown();
        // activityRequest stays null in this request.
        breakdown.activities = activities;
        ApiClient.getVintApiClient().getPaymentBreakdown(breakdown, new ApiCallbackWrapper<PaymentBreakdown>(callback));
    }

    public static void getWithActivityRequest(HashMap<String, String> activityRequest, ApiCallback<PaymentBreakdown> callback) {
        PaymentBreakdown breakdown = new PaymentBreakdown();
        // activities stays an empty list in this request.
        breakdown.activityRequest = activityRequest;
        ApiClient.getVintApiClient().getPaymentBreakdown(breakdown, new ApiCallbackWrapper<PaymentBreakdown>(callback));
    }

    @Override
    public String getRootName() {
        return "payment_breakdown";
    }

    /**
     * One line of a payment option, holding the raw value alongside its display text.
     */
    public class PaymentSpecification {
        @Expose
        private int value;

        @Expose
        private String valueFormatted;

        @Expose
        private String title;

        public String getValueFormatted() {
            return valueFormatted;
        }

        public String getTitle() {
            return title;
        }

        public int getValue() {
            return value;
        }
    }

    public class PaymentOption {
        @Expose
        private ArrayList<PaymentSpecification> paymentSpecifications = new ArrayList<PaymentSpecification>();

        @Expose
        private String totalPriceFormatted;

        @Expose
        private String finePrint;

        @Expose
        private String title;

        /**
         * Map of string parameters supplied by the server for this option.
         */
        @Expose
        private HashMap<String, String> orderParams;

        /**
         * Not annotated, so it is never sent or read; it only tracks which option is chosen on
         * screen.
         */
        private boolean selected;

        public ArrayList<PaymentSpecification> getPaymentSpecifications() {
            return paymentSpecifications;
        }

        public String getTotalPriceFormatted() {
            return totalPriceFormatted;
        }

        public String getFinePrint() {
            return finePrint;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public HashMap<String, String> getOrderParams() {
            return orderParams;
        }
    }
}
