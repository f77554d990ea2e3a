/*
 * Shows the price breakdown for a booking, lets the user pick a payment option or add a promo
 * code, and confirms the order. onCreate reads its inputs from the launching intent and starts
 * loadPaymentBreakdown, whose callback fills the header and calls reloadPaymentOptions; that
 * method redraws the options and passes the selected option's order params to the OrderController
 * that confirmOrder later uses. Confirming and adding a promo code both need a signed-in user:
 * when signed out they start LoginActivity, and onActivityResult resumes the same action by its
 * request code. A card scan result is turned into a saved card before confirmation is retried.
 */
package com.veldaria.vint.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldaria.vint.R;
import com.veldaria.vint.VintApplication;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.ActivityType;
import com.veldaria.vint.model.ApiCallback;
import com.veldaria.vint.model.BreakdownActivity;
import com.veldaria.vint.model.OrderController;
import com.veldaria.vint.model.PaymentBreakdown;
import com.veldaria.vint.model.Plan;
import com.veldaria.vint.model.Promotion;
import com.veldaria.vint.transformer.CircleTransformer;
import com.veldaria.vint.util.ErrorAlert;
import com.veldaria.vint.views.PaymentOptionView;
import com.veldaria.vint.views.SpecificationItemView;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.HashMap;

public class BookingSpecification extends DrawerActivity {
    /**
     * Request codes told apart in onActivityResult; the two login codes decide whether a finished
     * sign-in resumes confirming the order or adding the promo code.
     */
    private final int CARD_IO_RESULT_KEY = 1337;
    private final int LOGIN_ACTIVITY_BOOKING_KEY = 1336;
    private final int LOGIN_ACTIVITY_PROMO_KEY = 1335;

    /**
     * One entry per start time, built only when no activity request was passed.
     */
    private ArrayList<BreakdownActivity> activities;
    private ArrayList<String> startTimes;
    private Plan plan;
    private HashMap<String, String> activityRequest;
    private ProgressDialog loading;
    /**
     * Last breakdown that loaded: null until the first success, and a failed reload keeps the old
     * one. reloadPaymentOptions reads it, so it runs only once this is set.
     */
    private PaymentBreakdown paymentBreakdown;
    private Button confirmBtn;
    private ActivityType activityType;
    private OrderController orderController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every extra may be missing; a non-null activityRequest switches both the first-visit
        // notice and the breakdown request to the request-based path.
        Intent i = getIntent();
        activityType = (ActivityType) i.getSerializableExtra("activityType");
        startTimes = i.getStringArrayListExtra("startTimes");
        plan =  (Plan) i.getSerializableExtra("plan");
        activityRequest =  (HashMap<String, String>) i.getSerializableExtra("activityRequest");
        orderController = new OrderController(this, i.getExtras());

        if (activityRequest != null) {
            SharedPreferences prefs = VintApplication.getPrefs();
            // The notice shows while the flag is absent or true, then the flag is cleared, so it
            // appears once for these preferences.
            if (prefs.getBoolean("firstActivityRequest", true)) {
                new AlertDialog.Builder(this)
                        .setTitle("Confirmation")
                        .setMessage("Selecting confirm means you're completing a booking. We will send you details on location and instructor within 12h")
                        .setNeutralButton("Got it", null)
                        .show();
                prefs.edit().putBoolean("firstActivityRequest", false).apply();
            }

        }

        VintApplication.trackView("Booking confirmation");
        super.onCreate(savedInstanceState);
        setAsChildView();
        // Without a plan, no plan id reaches the order controller.
        if (plan != null) {
            orderController.setPlanId(plan.getId());
        }

        loadPaymentBreakdown();

        confirmBtn = (Button) findViewById(R.id.confirm_button);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ApiClient.isSignedIn()) {
                    // Not logged in
                    Intent i = new Intent(BookingSpecification.this, LoginActivity.class);
                    // The booking key lets onActivityResult call confirmOrder once sign-in
                    // succeeds.
                    startActivityForResult(i, LOGIN_ACTIVITY_BOOKING_KEY, true);

                } else {
                    // Logged in
                    confirmBtn.setEnabled(false);
                    orderController.confirmOrder();
                }
            }
        });

        findViewById(R.id.confirmation_add_promo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh field for each dialog; it is final so the Add handler can read the typed
                // code.
                final EditText input = new EditText(BookingSpecification.this);

                new AlertDialog.Builder(BookingSpecification.this)
                        .setTitle("Use code")
                        .setMessage("Enter your promo code")
                        .setView(input)
                        .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    addPromoCode(input.getText().toString());
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_booking_specification;
    }

    /**
     * Each call shows a new progress dialog, which is dismissed whether the request succeeds or
     * fails. On failure an alert says so and the screen keeps what it showed before; without an
     * earlier breakdown the confirm button is disabled.
     */
    private void loadPaymentBreakdown() {
        loading = new ProgressDialog(this);
        loading.setMessage("Loading...");
        loading.show();
        ApiCallback<PaymentBreakdown> paymentBreakdownCallback = new ApiCallback<PaymentBreakdown>() {
            @Override
            public void complete(final PaymentBreakdown paymentBreakdown, Throwable error) {
                // Success needs both no error and a result; a null result with no error falls to
                // the error branch, where ErrorAlert gets a null error and the fallback message.
                if (error == null && paymentBreakdown != null) {
                    BookingSpecification.this.paymentBreakdown = paymentBreakdown;
                    TextView title = (TextView)findViewById(R.id.booking_title);
                    title.setText(paymentBreakdown.getTitle());

                    TextView subtitle = (TextView) findViewById(R.id.booking_subtitle);
                    subtitle.setText(paymentBreakdown.getSubtitle());

                    VintApplication.picasso().load(paymentBreakdown.getPicture())
                            .fit()
                            .centerCrop()
                            .transform(new CircleTransformer())
                            .into((ImageView) findViewById(R.id.profile_image));

                    // Passing false auto-selects the first option of the new breakdown.
                    reloadPaymentOptions(false);
                } else {
                    // Without a breakdown there are no order params to confirm.
                    if (BookingSpecification.this.paymentBreakdown == null) confirmBtn.setEnabled(false);
                    ErrorAlert.show(BookingSpecification.this, "Unable to load prices", error, "An unexpected error occurred, please try again!");
                }

                loading.dismiss();
            }
        };
        // With no activity request, the breakdown is priced from one BreakdownActivity per start
        // time, all with this activity type's id; two start times give a list of two, and no start
        // times send an empty list.
        if (activityRequest == null) {
            activities = new ArrayList<>();
            if (startTimes != null) {
                for (String startTime : startTimes) {
                    activities.add(new BreakdownActivity(activityType.getId(),startTime));
                }
            }

            PaymentBreakdown.getWithActivities(activities, paymentBreakdownCallback);
        } else {
            PaymentBreakdown.getWithActivityRequest(activityRequest, paymentBreakdownCallback);
        }
    }

    /**
     * Rebuilds every option view from paymentBreakdown. manual is false after a load, which
     * selects the first option, and true after a tap, which keeps the user's choice. Each selected
     * option sets the specification rows, fine print, button price and order params, so if several
     * are selected the last one wins. Example: with options A and B, a load selects A and the
     * button shows A's total; tapping B clears A, selects B and redraws with B's total.
     */
    private void reloadPaymentOptions(boolean manual) {
        PaymentOptionView.PaymentOptionHandler paymentOptionHandler = new PaymentOptionView.PaymentOptionHandler() {
            @Override
            public void paymentOptionSelected(PaymentBreakdown.PaymentOption paymentOption) {
                // Selection compares by reference, so only the tapped instance stays selected.
                for (PaymentBreakdown.PaymentOption option : paymentBreakdown.getPaymentOptions()) {
                    option.setSelected(paymentOption == option);
                }
                reloadPaymentOptions(true);
            }
        };

        int count = 0;
        LinearLayout paymentOptionsContainer = (LinearLayout) findViewById(R.id.payment_options_container);
        paymentOptionsContainer.removeAllViews();
        for (PaymentBreakdown.PaymentOption paymentOption : paymentBreakdown.getPaymentOptions()) {
            if (count == 0 && !manual) {
                paymentOption.setSelected(true);
            }
            // Views are created anew on each redraw, after the container was emptied above, so old
            // option views do not remain.
            PaymentOptionView pov = new PaymentOptionView(this, R.layout.payment_option_view);
            pov.setPaymentOption(paymentOption, paymentOption.isSelected(), paymentOptionHandler);
            paymentOptionsContainer.addView(pov);
            count++;
            if (paymentOption.isSelected()) {
                setPaymentSpecification(paymentOption);
                TextView finePrint = (TextView) findViewById(R.id.fine_print);
                finePrint.setText(paymentOption.getFinePrint());

                confirmBtn.setText("CONFIRM APPOINTMENT (" + paymentOption.getTotalPriceFormatted()  + ")");

                // These params are what the controller holds when confirmOrder next runs.
                orderController.setOrderParams(paymentOption.getOrderParams());
            }
        }
    }

    /**
     * Replaces the specification rows with one row per specification of the given option.
     */
    private void setPaymentSpecification(PaymentBreakdown.PaymentOption paymentOption) {
        final LinearLayout specificationsLayout = (LinearLayout) findViewById(R.id.payment_sepcifications_container);
        specificationsLayout.removeAllViews();
        for (PaymentBreakdown.PaymentSpecification spec : paymentOption.getPaymentSpecifications()) {
            SpecificationItemView sv = new SpecificationItemView(this, R.layout.specification_row);
            sv.setSpecification(spec);
            specificationsLayout.addView(sv);
        }
    }

    /**
     * When signed out, the code rides in the login intent as promoCode and must come back in the
     * result data, so addPromoCode runs again after sign-in. When signed in, the code is sent
     * through Promotion.create and, on success, the breakdown is reloaded so the prices reflect
     * it.
     */
    private void addPromoCode(final String promocode) {
        if (!ApiClient.isSignedIn()) {
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("promoCode", promocode);
            startActivityForResult(i, LOGIN_ACTIVITY_PROMO_KEY, true);
        } else {
            Promotion p = new Promotion(promocode);
            p.create(new ApiCallback<Promotion>() {
                @Override
                public void complete(Promotion result, Throwable error) {
                    if (error == null) {
                        Toast.makeText(BookingSpecification.this, "Promo code added\n"
                                + result.getTitle() + "\nValid until " + result.getValidUntilFormatted(),
                                Toast.LENGTH_SHORT).show();
                        // Reloading shows a new loading dialog and redraws the options with the
                        // first one selected again.
                        loadPaymentBreakdown();
                    } else {
                        ErrorAlert.show(BookingSpecification.this, "Unable to add promo code", error, "An unexpected error occurred, please try again!");
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent returnData) {
        // The branches below are tried in order and at most one runs.
        super.onActivityResult(requestCode, resultCode, returnData);
        // A card scan result is converted to the app's card model, with expiry year and month
        // passed as decimal strings, and saved; success retries confirmOrder, failure asks the
        // controller to prompt for a card again.
        if (requestCode == CARD_IO_RESULT_KEY && returnData != null) {
            CreditCard result = returnData.getParcelableExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT);
            com.veldaria.vint.model.CreditCard card = new com.veldaria.vint.model.CreditCard(result.cardNumber, Integer.toString(result.expiryYear), Integer.toString(result.expiryMonth), result.cvv);
            card.create(new ApiCallback<com.veldaria.vint.model.CreditCard>() {
                @Override
                public void complete(com.veldaria.vint.model.CreditCard createdCard, Throwable error) {
                    if (error == null) {
                        orderController.confirmOrder();
                    } else {
                        orderController.showAddCreditCard(BookingSpecification.this, "The credit card you tried to add is not valid, could you please try again?");
                    }
                }
            });
        } else if(requestCode == BookingConfirmation.CONFIRMATION_RESULT_KEY) {
            // Whatever result code the confirmation screen returns, this screen reports RESULT_OK
            // to its caller and closes.
            Log.d("Vint", "confirmation done");
            setResult(RESULT_OK);
            finish();
        } else if(requestCode == LOGIN_ACTIVITY_BOOKING_KEY && resultCode == RESULT_OK) {
            // Only a successful sign-in resumes the booking; a cancelled login leaves the screen
            // as it was.
            orderController.confirmOrder();
        } else if(requestCode == LOGIN_ACTIVITY_PROMO_KEY && resultCode == RESULT_OK && returnData != null && returnData.getStringExtra("promoCode") != null) {
            // The code typed before login is read back from the result data, not from any field
            // here.
            addPromoCode(returnData.getStringExtra("promoCode"));
        }
    }
}
