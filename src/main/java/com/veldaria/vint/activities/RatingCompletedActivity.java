/*
 * Shows the screen that follows a high rating, in one of two modes picked by whether a suggested
 * order arrived in the intent. With an order, the title and description come from that map and the
 * button places the order through the API, closing the screen when the call returns. Without one,
 * it shows the user's invitation text and code, copies the invitation link when the code is
 * tapped, and opens a share chooser from the button. The done menu item closes the screen in
 * either mode.
 */
package com.veldaria.vint.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.veldaria.vint.R;
import com.veldaria.vint.api.ApiClient;
import com.veldaria.vint.model.Order;
import com.veldaria.vint.model.User;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RatingCompletedActivity extends DrawerActivity{

    /**
     * Fixed in onCreate from whether suggestedOrder is non-null; both the button label and the
     * button's click branch read it.
     */
    public boolean orderPresent = false;

    HashMap<String,Object> suggestedOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAsChildView();

        toolbar.setNavigationIcon(null);

        suggestedOrder = (HashMap<String, Object>) getIntent().getSerializableExtra("suggestedOrder");
        orderPresent = suggestedOrder != null;

        TextView title = (TextView) findViewById(R.id.title);
        TextView subtitle = (TextView) findViewById(R.id.subtitle);
        TextView inviteCode = (TextView) findViewById(R.id.invite_code);
        final Button ctaButton = (Button) findViewById(R.id.cta_button);

        final User me = User.getMe();

        if (orderPresent) {
            // The map is expected to hold string values under "title" and "description" and a map
            // under "order_params"; a value of another type makes these casts throw.
            title.setText((String)suggestedOrder.get("title"));
            subtitle.setText((String)suggestedOrder.get("description"));
            inviteCode.setVisibility(View.GONE);
            ctaButton.setText("Confirm Appointment");
        } else {
            subtitle.setText(me.getInvitationDescription());
            inviteCode.setText(me.getInvitationCode());
            inviteCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip holds the invitation URL as a URI, while the view itself shows the
                    // invitation code.
                    ClipData urlData = ClipData.newRawUri("invite code", Uri.parse(me.getInvitationUrl()));
                    clipboard.setPrimaryClip(urlData);
                    Toast.makeText(RatingCompletedActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                }
            });
        }

        ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (orderPresent) {
                    // Disabled before the request so a second tap cannot place another order; it
                    // is not re-enabled, since both callback paths finish the screen.
                    ctaButton.setEnabled(false);
                    createOrder();
                } else {

                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Join me on Vint");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "Up for a good challenge? Start working out with me and my personal Vint trainers! " + me.getInvitationShareMessage());
                    startActivity(Intent.createChooser(sharingIntent, "Share your code"));

                }
            }
        });
    }

    private void createOrder() {

        // Adding "origin" changes the map held in suggestedOrder itself.
        Map<String,Object> orderInfo = (Map<String,Object>)suggestedOrder.get("order_params");
        orderInfo.put("origin", "Rating");

        HashMap<String,Object> orderRequestObj = new HashMap<String,Object>();
        // Nested under "order" and turned into a Gson tree, giving a body shaped as {"order":
        // {..., "origin": "Rating"}}.
        orderRequestObj.put("order", orderInfo);

        Gson gson = new Gson();
        JsonObject orderData = (JsonObject) gson.toJsonTree(orderRequestObj);

        ApiClient.getVintApiClient().createOrder(orderData, new Callback<Order>() {

            // Starts as the failure text, so both a failed call and a successful order with zero
            // bookings show it.
            String message = "Oops, something went wrong - no bookings were made";

            @Override
            public void success(Order order, Response response) {
                if (order.getBookings().size() > 0) {
                    message = "Order completed!";
                }
                // Shown from the application context and followed at once by finish(), in both
                // callback branches.
                Toast.makeText(RatingCompletedActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(RatingCompletedActivity.this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_rating_completed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_rating, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done){
            // The same finish(true) call RatingActivity makes after a low score or a skip.
            finish(true);
        }

        return super.onOptionsItemSelected(item);
    }
}
