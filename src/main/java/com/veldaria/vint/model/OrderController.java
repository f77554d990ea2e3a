/*
 * Drives the booking flow on screen: it makes sure the user is signed in, opens the payment
 * breakdown screen, then creates the order and opens the confirmation screen or a payment prompt.
 * All steps share one Bundle of booking parameters, built by a constructor and extended by
 * setPlanId, which is forwarded to each screen and used to build the Order. startOrder leads to
 * LoginActivity when signed out, and onActivityResult restarts the flow once login succeeds.
 * confirmOrder expects setOrderParams to have supplied any extra order fields first.
 */
package com.veldaria.vint.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.veldaria.vint.activities.BookingConfirmation;
import com.veldaria.vint.activities.BookingSpecification;
import com.veldaria.vint.activities.DrawerActivity;
import com.veldaria.vint.activities.LoginActivity;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.api.ApiError;
import com.veldaria.vint.util.DateFormatter;
import com.veldaria.vint.util.ErrorAlert;

import io.card.payment.CardIOActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;

public class OrderController {
    /**
     * Request code used when launching the card scanner, so its result can be told apart from the
     * login and confirmation results.
     */
    private final int CARD_IO_RESULT_KEY = 1337;
    private ProgressDialog loadingDialog;
    private Context context;
    private Bundle params;
    private HashMap<String, String> orderParams;

    public OrderController(Context context, Bundle params) {
        // A null Bundle is replaced by an empty one so later putInt and putExtras calls have a
        // target.
        if(params == null) {
            this.params = new Bundle();
        } else {
            this.params = params;
        }
        this.context = context;
    }

    /**
     * Booking of fixed start times; Order later reads "activityType" and "startTimes" back from
     * these same keys.
     */
    public OrderController(Context context, ActivityType activityType, ArrayList<String> startTimes, String origin) {
        params = new Bundle();
        params.putSerializable("activityType", activityType);
        params.putStringArrayList("startTimes", startTimes);
        params.putString("origin", origin);
        this.context = context;
    }

    /**
     * Booking described by a request map instead of start times; Order reads it back from
     * "activityRequest".
     */
    public OrderController(Context context, HashMap<String, String> activityRequest, String origin) {
        params = new Bundle();
        params.putSerializable("activityRequest", activityRequest);
        params.putString("origin", origin);
        this.context = context;
    }

    public void startOrder() {
        Log.d("Vint", "start order");
        // The context must be a DrawerActivity here, since its three-argument
        // startActivityForResult is called; the login result comes back through onActivityResult.
        if(!ApiClient.isSignedIn()) {
            final Intent intent = new Intent(context, LoginActivity.class);
            ((DrawerActivity) context).startActivityForResult(intent, LoginActivity.LOGIN_REQUEST_CODE, true);
        } else {
            showPaymentBreakdown();
        }
    }

    public void showPaymentBreakdown() {
        Intent intent = new Intent(context, BookingSpecification.class);
        // Passes the whole parameter Bundle on, so the breakdown screen sees the same booking data
        // the order will use.
        intent.putExtras(params);
        ((Activity) context).startActivityForResult(intent, BookingConfirmation.CONFIRMATION_RESULT_KEY);
    }

    public void confirmOrder() {
        Order order = new Order(params);
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage("Creating order...");
        loadingDialog.show();

        // A null orderParams simply adds no extra fields to the request.
        order.setParams(orderParams);
        order.create(new ApiCallback<Order>() {
            @Override
            public void complete(Order response, Throwable error) {
                // Dismissed first on both paths so the progress dialog never stays open after the
                // response.
                loadingDialog.dismiss();

                if(error == null) {
                    Intent intent = new Intent(context, BookingConfirmation.class);
                    intent.putExtras(params);
                    // Only the first booking's activity is passed to the confirmation screen; an
                    // empty list sends none.
                    if(response.getBookings().size() > 0) {
                        intent.putExtra("activity", response.getBookings().get(0).getActivity());
                    }
                    AppEventsLogger
                        .newLogger(context)
                        .logPurchase(BigDecimal.valueOf(response.getPrice()), Currency.getInstance(response.getCurrency()));

                    ((Activity) context).startActivityForResult(intent, BookingConfirmation.CONFIRMATION_RESULT_KEY);
                } else {
                    // Only an ApiError cause is checked for payment codes; any other failure shows
                    // the generic booking alert.
                    if(error.getCause() != null && error.getCause() instanceof ApiError) {
                        ApiError apiError = (ApiError) error.getCause();
                        // A missing card and a rejected card both lead to the add-card dialog,
                        // differing only in the message.
                        if(apiError.getErrorCode().equals("NoPaymentMethodError")) {
                            showAddCreditCard(context, "You need to add a credit card to confirm a booking.");
                        } else if(apiError.getErrorCode().equals("PaymentError")) {
                            showAddCreditCard(context, "Please check that the card is still valid and has sufficient funds. Do you want to use another card?");
                        } else {
                            ErrorAlert.show(context, "Booking failed", error, "The activity could not be booked at this time.\nPlease try again later or check out some other activities!");
                        }
                    } else {
                        ErrorAlert.show(context, "Booking failed", error, "The activity could not be booked at this time.\nPlease try again later or check out some other activities!");
                    }
                }
            }
        });
    }

    public void showAddCreditCard(final Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle("Missing payment method");
        builder.setPositiveButton("Add credit card", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent scanIntent = new Intent(context, CardIOActivity.class);
                scanIntent.putExtra(CardIOActivity.EXTRA_APP_TOKEN, "YOUR_CARD_IO_APP_TOKEN");
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);
                ((DrawerActivity) context).startActivityForResult(scanIntent, CARD_IO_RESULT_KEY, true);
            }
        });

        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * An "active" subscription always passes. Otherwise the paid-through date is formatted with
     * dateFormatShort and compared as text with each start time, so the check is only
     * chronological if both strings share one sortable layout. Any start time that sorts after the
     * date gives false.
     */
    public Boolean validateSubscription(Subscription subscription, ArrayList<String> startTimes) {
        if(!subscription.getStatus().equals("active")) {
            String paidThroughDate = DateFormatter.dateFormatShort.format(subscription.getPaidThroughDate());
            for (String startTime : startTimes) {
                if (paidThroughDate.compareTo(startTime) < 0) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    public void onActivityResult(Context context, int requestCode, int resultCode, Intent returnData) {
        // Only a successful login restarts the flow; the new context replaces the old one because
        // the calling activity may have changed.
        if(requestCode == LoginActivity.LOGIN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            this.context = context;
            startOrder();
        }
    }

    public void setOrderParams(HashMap<String, String> orderParams) {
        this.orderParams = orderParams;
    }

    /**
     * The Integer is unboxed by putInt, so it must not be null; Order reads it back from the
     * "planId" key.
     */
    public void setPlanId(Integer planId) {
        params.putInt("planId", planId);
    }
}
